// Stand-in for the MID Server's config.xml parameter names (com.snc.commons.MIDConfigParameter); the values
// are read by com.quavonia.mid.services.Config from system properties of the same name.
package com.snc.commons;

public final class MIDConfigParameter {

    public static final String METRIC_MAX_SQL_STRING_LENGTH_FOR_TYPES = "mid.sa.metric.max_sql_string_length_for_types";
    public static final String METRIC_BINDING_TIMEOUT_SECONDS = "mid.sa.metric.binding_timeout_seconds";
    public static final String METRIC_BINDING_TIMEOUT_MAX_SECONDS = "mid.sa.metric.binding_timeout_max_seconds";

    private MIDConfigParameter() {
    }
}
