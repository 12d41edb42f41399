// Stand-in for the MID Server's discovery logger (com.snc.sw.log.DiscoLog): delegates to AnalyticsLog,
// which does the formatting and writes through java.util.logging.
package com.snc.sw.log;

import com.quavonia.analytics.common.AnalyticsLog;

import java.util.function.Supplier;

public class DiscoLog {

    private final AnalyticsLog fDelegate;

    private DiscoLog(Class<?> clazz) {
        fDelegate = AnalyticsLog.getLogger(clazz);
    }

    public static DiscoLog getLogger(Class<?> clazz) {
        return new DiscoLog(clazz);
    }

    public boolean isDebugEnabled() {
        return fDelegate.isDebugEnabled();
    }

    public void debug(String msg) {
        fDelegate.debug(msg);
    }

    public void debug(String fmt, Object... args) {
        fDelegate.debug(fmt, args);
    }

    public void info(String msg) {
        fDelegate.info(msg);
    }

    public void info(Supplier<String> msg) {
        fDelegate.info(msg.get());
    }

    public void warn(String msg) {
        fDelegate.warn(msg);
    }

    public void error(String msg) {
        fDelegate.error(msg);
    }

    public void error(String fmt, Object... args) {
        fDelegate.error(fmt, args);
    }

    public void error(Supplier<String> msg) {
        fDelegate.error(msg.get());
    }
}
