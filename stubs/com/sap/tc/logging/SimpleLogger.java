/*
 * Stand-in for the maker's logging API (com.sap.tc.logging), which no registry serves. Only the
 * members the project calls are here, written over java.util.logging.
 */
package com.sap.tc.logging;

import java.util.logging.Level;

/**
 * Writes messages with an ID to a category, and traces to a location.
 */
public final class SimpleLogger
{
    private SimpleLogger()
    {
    }

    /**
     * Logs a message pattern with its arguments to the category, prefixed by the message ID.
     */
    public static void log(int severity, Category category, Location location, String messageId, String message,
            Object... args)
    {
        Level level = Severity.toLevel(severity);
        if (category.getLogger().isLoggable(level)) {
            category.getLogger().log(level, messageId + " " + Location.format(message, args));
        }
    }

    /**
     * Writes a trace message to the location.
     */
    public static void trace(int severity, Location location, String message)
    {
        location.log(severity, message, null, null);
    }
}
