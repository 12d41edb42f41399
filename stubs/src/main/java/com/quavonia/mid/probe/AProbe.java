// Stand-in for the MID Server's probe base class (com.quavonia.mid.probe.AProbe): holds the probe parameters
// and collects the probe result (attributes and an error message) that the host returns to the instance.
package com.quavonia.mid.probe;

import com.snc.automation_common.integration.exceptions.AAutomationException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AProbe {

    protected Map<String, String> fParameters;

    private Map<String, String> fResultAttributes = new LinkedHashMap<>();
    private String fError;

    public AProbe(Map<String, String> parameters) {
        fParameters = new HashMap<>(parameters);
    }

    public abstract void probe() throws AAutomationException;

    public String getParameter(String name) {
        return fParameters.get(name);
    }

    public void setParameter(String name, String value) {
        fParameters.put(name, value);
    }

    public void newResult() {
        fResultAttributes = new LinkedHashMap<>();
        fError = null;
    }

    public void setError(String error) {
        fError = error;
    }

    public void setAttribute(String name, String value) {
        fResultAttributes.put(name, value);
    }

    public Map<String, String> getResultAttributes() {
        return fResultAttributes;
    }

    public String getError() {
        return fError;
    }
}
