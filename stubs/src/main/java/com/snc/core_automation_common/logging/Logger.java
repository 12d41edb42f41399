// Stand-in for the core automation logger (com.snc.core_automation_common.logging.Logger): delegates to
// AnalyticsLog, which writes through java.util.logging.
package com.snc.core_automation_common.logging;

import com.quavonia.analytics.common.AnalyticsLog;

public class Logger {

    private final AnalyticsLog fDelegate;

    Logger(Class<?> clazz) {
        fDelegate = AnalyticsLog.getLogger(clazz);
    }

    public void info(String msg) {
        fDelegate.info(msg);
    }

    public void warn(String msg) {
        fDelegate.warn(msg);
    }

    public void error(String msg, Throwable e) {
        fDelegate.error(msg, e);
    }
}
