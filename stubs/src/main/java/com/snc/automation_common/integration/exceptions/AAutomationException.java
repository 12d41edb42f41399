// Stand-in for the MID Server's base checked exception of automation code
// (com.snc.automation_common.integration.exceptions.AAutomationException); declared by AProbe.probe().
package com.snc.automation_common.integration.exceptions;

public abstract class AAutomationException extends Exception {

    private static final long serialVersionUID = 1L;

    protected AAutomationException(String message) {
        super(message);
    }
}
