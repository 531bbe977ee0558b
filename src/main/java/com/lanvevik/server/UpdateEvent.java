/*
 * Holds a download URL and whether the update is forced; both are fixed when the event is built.
 */
package com.lanvevik.server;

public class UpdateEvent {
    private String url;
    private boolean isForceUpdate;

    public UpdateEvent(String url, boolean isForceUpdate) {
        this.url = url;
        this.isForceUpdate = isForceUpdate;
    }

    public String getUrl() {
        return url;
    }

    public boolean isForceUpdate() {
        return isForceUpdate;
    }
}
