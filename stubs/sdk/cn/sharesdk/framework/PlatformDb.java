/*
 * Stand-in for ShareSDK's store of the signed-in user (ShareSDK is not served by any registry here).
 */
package cn.sharesdk.framework;

import org.json.JSONObject;

import java.util.HashMap;

public class PlatformDb {
    HashMap<String, Object> userInfo = new HashMap<>();

    /** the user info as JSON */
    public String exportData() {
        return new JSONObject(userInfo).toString();
    }
}
