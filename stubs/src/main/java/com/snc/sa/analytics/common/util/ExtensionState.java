// Stand-in for the analytics library's ExtensionState (com.snc.sa.analytics.common.util): life-cycle states of the extension.
package com.snc.sa.analytics.common.util;

public enum ExtensionState {
    UNKNOWN, STARTING, STARTED, ERROR, STOPPING, STOPPED
}
