// Stand-in for the MID Server's extension parameters (com.quavonia.mid.extension.ExtensionContextData).
package com.quavonia.mid.extension;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContextData {

    private final Map<String, String> fData;

    public ExtensionContextData(Map<String, String> parameters) {
        fData = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
    }

    /** The parameter value, or null when absent. */
    public String getData(String key) {
        return fData.get(key);
    }
}
