// Stand-in for Glide's static logger (com.glide.util.Log): delegates to AnalyticsLog.
package com.glide.util;

import com.quavonia.analytics.common.AnalyticsLog;

public class Log {

    private static final AnalyticsLog fLog = AnalyticsLog.getLogger(Log.class);

    private Log() {
    }

    public static void error(String msg, Throwable e) {
        fLog.error(msg, e);
    }
}
