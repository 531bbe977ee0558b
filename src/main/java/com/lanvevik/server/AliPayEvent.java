/*
 * Immutable holder of one result string, fixed when the object is built.
 */
package com.lanvevik.server;

public class AliPayEvent {
    private String result;

    public AliPayEvent(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
