/*
 * Cuts out the text between "result={" and the last closing brace; null input or a missing key
 * leaves the result empty.
 */
package com.lanvevik.server;

/**
 * Alipay's result string: resultStatus={...};memo={...};result={...}, with result last.
 */
public class PayResult {
    private String result = "";

    public PayResult(String rawResult) {
        String key = "result={";
        int start = rawResult == null ? -1 : rawResult.indexOf(key);
        if (start >= 0) {
            // The key is 8 characters long, so for "result={}" the start is exactly the last '}'
            // and the result is "".
            result = rawResult.substring(start + key.length(), rawResult.lastIndexOf('}'));
        }
    }

    public String getResult() {
        return result;
    }
}
