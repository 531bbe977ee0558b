/*
 * Stand-in for xUtils3's request description (xUtils3 is not served by any registry here).
 */
package org.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    final String uri;
    final Map<String, String> queryParams = new LinkedHashMap<>();
    final Map<String, String> bodyParams = new LinkedHashMap<>();
    final Map<String, String> headers = new LinkedHashMap<>();
    String bodyContent;
    String saveFilePath;
    /**
     * This starts as false here, whereas xUtils3 request parameters start with cookies enabled.
     */
    boolean useCookie;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    /** sent as a form body of a POST, in the query string otherwise */
    public void addParameter(String name, Object value) {
        bodyParams.put(name, String.valueOf(value));
    }

    public void addQueryStringParameter(String name, String value) {
        queryParams.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** adds the WebView's cookies for the address when no Cookie header is given */
    public void setUseCookie(boolean useCookie) {
        this.useCookie = useCookie;
    }

    public void setBodyContent(String bodyContent) {
        this.bodyContent = bodyContent;
    }

    /** saves the reply body to this file, which onSuccess then gets */
    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }
}
