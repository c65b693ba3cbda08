/*
 * Stand-in for the maker's logging API (com.sap.tc.logging), which no registry serves. Only the
 * members the project calls are here, written over java.util.logging.
 */
package com.sap.tc.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A trace location: a java.util.logging logger named after a class. Messages with arguments are
 * patterns in java.text.MessageFormat form ({0}, {1}, ...).
 */
public class Location
{
    private final Logger logger;

    private Location(String name)
    {
        this.logger = Logger.getLogger(name);
    }

    /**
     * Returns the location for the given class.
     */
    public static Location getLocation(Class<?> clazz)
    {
        return new Location(clazz.getName());
    }

    public boolean beDebug()
    {
        return logger.isLoggable(Level.FINE);
    }

    public boolean bePath()
    {
        return logger.isLoggable(Level.FINER);
    }

    public boolean beInfo()
    {
        return logger.isLoggable(Level.INFO);
    }

    public boolean beWarning()
    {
        return logger.isLoggable(Level.WARNING);
    }

    public void debugT(String message)
    {
        log(Severity.DEBUG, message, null, null);
    }

    public void debugT(String message, Object[] args)
    {
        log(Severity.DEBUG, message, args, null);
    }

    public void infoT(String message)
    {
        log(Severity.INFO, message, null, null);
    }

    public void infoT(String message, Object[] args)
    {
        log(Severity.INFO, message, args, null);
    }

    public void warningT(String message, Object[] args)
    {
        log(Severity.WARNING, message, args, null);
    }

    public void errorT(String message, Object[] args)
    {
        log(Severity.ERROR, message, args, null);
    }

    public void traceThrowableT(int severity, String message, Throwable throwable)
    {
        log(severity, message, null, throwable);
    }

    public void traceThrowableT(int severity, String message, Object[] args, Throwable throwable)
    {
        log(severity, message, args, throwable);
    }

    public void entering(String method)
    {
        log(Severity.PATH, "Entering " + method, null, null);
    }

    public void entering(String method, Object[] args)
    {
        if (bePath()) {
            log(Severity.PATH, "Entering " + method + " with " + java.util.Arrays.deepToString(args), null, null);
        }
    }

    public void exiting(String method)
    {
        log(Severity.PATH, "Exiting " + method, null, null);
    }

    public void exiting(String method, Object result)
    {
        if (bePath()) {
            log(Severity.PATH, "Exiting " + method + " with " + result, null, null);
        }
    }

    void log(int severity, String message, Object[] args, Throwable throwable)
    {
        Level level = Severity.toLevel(severity);
        if (logger.isLoggable(level)) {
            logger.log(level, format(message, args), throwable);
        }
    }

    static String format(String message, Object[] args)
    {
        if (args == null || args.length == 0) {
            return message;
        }
        return MessageFormat.format(message.replace("'", "''"), args);
    }
}
