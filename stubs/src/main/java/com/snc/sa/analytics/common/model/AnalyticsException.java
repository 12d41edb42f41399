// Stand-in for the analytics library's AnalyticsException (com.snc.sa.analytics.common.model):
// an unchecked error raised by the instance REST client and its callers.
package com.snc.sa.analytics.common.model;

public class AnalyticsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AnalyticsException(String message) {
        super(message);
    }
}
