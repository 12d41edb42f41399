// Stand-in for the metric library's AnomalyDetectionActionLevel (com.snc.sa.metric.common.model): how far anomaly
// detection acts for a metric. NONE turns detection off; UNKNOWN (not set) and null fall back to the default, ANOMALY.
package com.snc.sa.metric.common.model;

public enum AnomalyDetectionActionLevel {
    UNKNOWN, NONE, ANOMALY, ALERT, INCIDENT;

    public static AnomalyDetectionActionLevel getDefaultValue() {
        return ANOMALY;
    }

    /** Constant name, case-insensitive, surrounding blanks ignored; anything else gives UNKNOWN. */
    public static AnomalyDetectionActionLevel getType(String value) {
        if (value != null) {
            String name = value.trim();
            for (AnomalyDetectionActionLevel level : values()) {
                if (level.name().equalsIgnoreCase(name)) {
                    return level;
                }
            }
        }
        return UNKNOWN;
    }

    public static boolean isAnomalyDetectionEnabled(AnomalyDetectionActionLevel level) {
        AnomalyDetectionActionLevel effective = (level == null || level == UNKNOWN) ? getDefaultValue() : level;
        return effective != NONE;
    }
}
