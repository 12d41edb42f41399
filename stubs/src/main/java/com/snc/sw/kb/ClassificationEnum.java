// Stand-in for the em_event classification values (com.snc.sw.kb.ClassificationEnum).
package com.snc.sw.kb;

public enum ClassificationEnum {
    METRIC("metric");

    private final String fValue;

    ClassificationEnum(String value) {
        fValue = value;
    }

    public String getValue() {
        return fValue;
    }
}
