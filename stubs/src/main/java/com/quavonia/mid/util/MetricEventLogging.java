// Stand-in for the MID Server's per-metric trace switch (com.quavonia.mid.util.MetricEventLogging): tracing is
// on only when the system property mid.metric.logging.filter is set; a metric matches when its text contains
// the filter or the filter, read as a regular expression, is found in it.
package com.quavonia.mid.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MetricEventLogging {

    private static final String FILTER_PROPERTY = "mid.metric.logging.filter";

    private static final MetricEventLogging fInstance = new MetricEventLogging();

    private final String fFilter;
    private final Pattern fPattern;

    private MetricEventLogging() {
        String filter = System.getProperty(FILTER_PROPERTY);
        fFilter = filter == null || filter.isEmpty() ? null : filter;
        Pattern pattern = null;
        if (fFilter != null) {
            try {
                pattern = Pattern.compile(fFilter);
            } catch (PatternSyntaxException e) {
                pattern = null;
            }
        }
        fPattern = pattern;
    }

    public static MetricEventLogging getInstance() {
        return fInstance;
    }

    public boolean isMetricLogging() {
        return fFilter != null;
    }

    public boolean isMatchingFilter(String metricString) {
        if (fFilter == null || metricString == null) {
            return false;
        }
        return metricString.contains(fFilter) || (fPattern != null && fPattern.matcher(metricString).find());
    }
}
