/*
 * Stand-in for ShareSDK, a sign-in service (not served by any registry here): keeps one Platform
 * per name.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<>();

    /** nothing to set up: no sign-in server here */
    public static void initSDK(Context context) {
    }

    /**
     * Only Wechat.NAME gives a Platform here; any other name gives null.
     */
    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null && Wechat.NAME.equals(name)) {
            platform = new Wechat();
            platforms.put(name, platform);
        }
        return platform;
    }
}
