// Stand-in for the MID Server's checked exception for an invalid extension
// (com.snc.automation_common.mid.extension.api.InvalidExtensionException).
package com.snc.automation_common.mid.extension.api;

public class InvalidExtensionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidExtensionException(String message) {
        super(message);
    }
}
