/*
 * Stand-in for JPush's local notification (JPush's Android SDK is not served by any registry here).
 */
package cn.jpush.android.data;

public class JPushLocalNotification {
    String title;
    String content;
    String extras;
    long broadcastTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    /** when to show it, in ms since the epoch; 0 or a past time shows it at once */
    public long getBroadcastTime() {
        return broadcastTime;
    }

    public void setBroadcastTime(long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    /** notification style; this stand-in has only the default one */
    public void setBuilderId(long builderId) {
    }
}
