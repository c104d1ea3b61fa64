/*
 * Logging entry points whose bodies do nothing. Arguments are discarded and each int-returning
 * method gives 0, so calls produce no output.
 */
package com.jalteren.liquidlight.core;

public final class Logger {

    public static void logException(Throwable e) {
        
    }

    public static int debug (String tag, String msg) {
        return 0;
    }

    public static int info (String tag, String msg) {
        return 0;
    }

    public static int warn (String tag, String msg) {
        return 0;
    }

    public static int error (String tag, String msg) {
        return 0;
    }
}
