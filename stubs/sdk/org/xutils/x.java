/*
 * Stand-in for xUtils3 (not served by any registry here): the entry point, with only what the app
 * calls. Requests really go over HTTP(S) through org.xutils.http.HttpManager.
 */
package org.xutils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.xutils.http.HttpManager;

/**
 * task() gives a new main-looper Handler on each call, unlike xUtils3, whose x.task() returns a
 * TaskController.
 */
public final class x {
    private static Application app;
    private static final HttpManager http = new HttpManager();

    private x() {
    }

    public static Application app() {
        return app;
    }

    public static HttpManager http() {
        return http;
    }

    /** runs tasks on the main thread */
    public static Handler task() {
        return new Handler(Looper.getMainLooper());
    }

    public static class Ext {
        public static void init(Application application) {
            app = application;
        }
    }
}
