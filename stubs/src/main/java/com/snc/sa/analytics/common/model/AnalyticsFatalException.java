// Stand-in for the analytics library's AnalyticsFatalException (com.snc.sa.analytics.common.model):
// an unchecked error for failures the extension cannot recover from (e.g. the local H2 store).
package com.snc.sa.analytics.common.model;

public class AnalyticsFatalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AnalyticsFatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
