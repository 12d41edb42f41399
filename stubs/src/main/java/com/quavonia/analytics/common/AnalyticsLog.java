// Stand-in for the analytics library's logger (com.quavonia.analytics.common.AnalyticsLog): logs through
// java.util.logging, fills "{}" and "{0}" placeholders, prints a trailing Throwable with its stack trace.
// DiscoLog, com.glide.util.Log and the core_automation_common Logger delegate here.
package com.quavonia.analytics.common;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnalyticsLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fName;
    private transient Logger fLogger;

    private AnalyticsLog(String name) {
        fName = name;
    }

    public static AnalyticsLog getLogger(Class<?> clazz) {
        return new AnalyticsLog(clazz.getName());
    }

    public boolean isDebugEnabled() {
        return logger().isLoggable(Level.FINE);
    }

    public void debug(String msg) {
        log(Level.FINE, msg, null);
    }

    public void debug(String fmt, Object... args) {
        log(Level.FINE, fmt, args);
    }

    public void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public void info(String fmt, Object... args) {
        log(Level.INFO, fmt, args);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg, null);
    }

    public void warn(String fmt, Object... args) {
        log(Level.WARNING, fmt, args);
    }

    public void error(String msg) {
        log(Level.SEVERE, msg, null);
    }

    public void error(String fmt, Object... args) {
        log(Level.SEVERE, fmt, args);
    }

    /** Logs the message with the exception at error level and returns the message with the exception text. */
    public String buildMessageWithException(String msg, Exception e) {
        String result = msg + ": " + e;
        log(Level.SEVERE, msg, new Object[] { e });
        return result;
    }

    private Logger logger() {
        Logger logger = fLogger;
        if (logger == null) {
            logger = Logger.getLogger(fName);
            fLogger = logger;
        }
        return logger;
    }

    private void log(Level level, String fmt, Object[] args) {
        Logger logger = logger();
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        logger.logp(level, fName, null, format(fmt, args), thrown);
    }

    /** "{}" takes the next argument, "{n}" takes argument n; anything else is copied as is. */
    private static String format(String fmt, Object[] args) {
        if (fmt == null || args == null || args.length == 0) {
            return fmt;
        }
        StringBuilder sb = new StringBuilder(fmt.length() + 32);
        int next = 0;
        int i = 0;
        while (i < fmt.length()) {
            char c = fmt.charAt(i);
            int close = c == '{' ? fmt.indexOf('}', i) : -1;
            if (close > i) {
                String inside = fmt.substring(i + 1, close);
                if (inside.isEmpty() && next < args.length) {
                    sb.append(args[next++]);
                    i = close + 1;
                    continue;
                }
                if (!inside.isEmpty() && inside.length() < 4 && inside.chars().allMatch(Character::isDigit)) {
                    int index = Integer.parseInt(inside);
                    if (index < args.length) {
                        sb.append(args[index]);
                        i = close + 1;
                        continue;
                    }
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
