/*
 * Stand-in for the maker's logging API (com.sap.tc.logging), which no registry serves. Only the
 * members the project calls are here, written over java.util.logging.
 */
package com.sap.tc.logging;

import java.util.logging.Level;

/**
 * Severity levels. They are plain ints, because the project passes both these constants and the
 * literals 100, 300, 400 and 500 in the same places.
 */
public final class Severity
{
    public static final int DEBUG = 100;

    public static final int PATH = 200;

    public static final int INFO = 300;

    public static final int WARNING = 400;

    public static final int ERROR = 500;

    private Severity()
    {
    }

    /**
     * Maps a severity to the java.util.logging level that carries it.
     */
    static Level toLevel(int severity)
    {
        if (severity >= ERROR) {
            return Level.SEVERE;
        }
        if (severity >= WARNING) {
            return Level.WARNING;
        }
        if (severity >= INFO) {
            return Level.INFO;
        }
        if (severity >= PATH) {
            return Level.FINER;
        }
        return Level.FINE;
    }
}
