// Stand-in for the MID Server's checked exception for bad extension parameters
// (com.snc.automation_common.mid.extension.api.InvalidExtensionParameterException).
package com.snc.automation_common.mid.extension.api;

public class InvalidExtensionParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidExtensionParameterException(String message) {
        super(message);
    }
}
