// Stand-in for the core automation logger factory (com.snc.core_automation_common.logging.LoggerFactory).
package com.snc.core_automation_common.logging;

public class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }
}
