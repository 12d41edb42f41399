// Stand-in for the em_event severity values (com.snc.sw.kb.SeverityEnum).
package com.snc.sw.kb;

public enum SeverityEnum {
    Info("5");

    private final String fValue;

    SeverityEnum(String value) {
        fValue = value;
    }

    public String getValue() {
        return fValue;
    }
}
