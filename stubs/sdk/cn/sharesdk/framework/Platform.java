/*
 * Stand-in for a ShareSDK platform, a sign-in service (not served by any registry here). There is no
 * client app on this machine: isClientValid() is false and showUser reports an error until a test's
 * own call signs an account in with signIn(userInfo).
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;

    private HashMap<String, Object> account;
    private PlatformActionListener listener;
    private final PlatformDb db = new PlatformDb();

    /** the client app signs this account in; null signs it out */
    public void signIn(HashMap<String, Object> userInfo) {
        account = userInfo;
    }

    public boolean isClientValid() {
        return account != null;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void removeAccount(boolean removeCookie) {
        db.userInfo = new HashMap<>();
    }

    public void SSOSetting(boolean disabled) {
    }

    /** the client app asks the user; the result comes with showUser */
    public void authorize() {
    }

    /**
     * The listener runs at once on the caller's thread and the account argument is ignored;
     * ShareSDK itself calls back later, from a thread of its own.
     */
    public void showUser(String account) {
        if (listener == null) {
            return;
        }
        if (this.account == null) {
            listener.onError(this, ACTION_USER_INFOR, new IllegalStateException("no client app signed in"));
        } else {
            db.userInfo = new HashMap<>(this.account);
            listener.onComplete(this, ACTION_USER_INFOR, new HashMap<>(this.account));
        }
    }

    public PlatformDb getDb() {
        return db;
    }
}
