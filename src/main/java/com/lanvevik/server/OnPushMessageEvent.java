/*
 * Immutable holder of one push JSON string, fixed when the object is built.
 */
package com.lanvevik.server;

public class OnPushMessageEvent {
    private String json;

    public OnPushMessageEvent(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
