/*
 * Holds the app's custom permission name used for JPush message broadcasts.
 */
package com.lanvevik.server;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.lanvevik.server.permission.JPUSH_MESSAGE";
  }
}
