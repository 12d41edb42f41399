// Stand-in for the analytics library's MetricException (com.snc.sa.analytics.common.model):
// a checked error for model conversion failures (see ModelCompatibilityUtil).
package com.snc.sa.analytics.common.model;

public class MetricException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetricException(String message, Throwable cause) {
        super(message, cause);
    }
}
