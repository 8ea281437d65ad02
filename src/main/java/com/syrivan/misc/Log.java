/*
 * Static logging entry points under one tag, at info, warning and error levels, taking a message,
 * a throwable or both.
 */
package com.syrivan.misc;

public class Log {

    public static final String TAG = "syrivan";

    public static void i(String message) {
    }

    public static void e(Throwable t, String message) {
    }

    public static void e(Throwable t) {
    }

    public static void e(String message) {
    }

    public static void w(String message) {
    }
}
