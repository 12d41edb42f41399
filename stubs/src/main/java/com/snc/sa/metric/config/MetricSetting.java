// Stand-in for the metric library's default-setting value (com.snc.sa.metric.config): one setting's value as a string.
// JSON: {"value":".."} (other properties are ignored). Value equality.
package com.snc.sa.metric.config;

import java.util.Objects;

public class MetricSetting {

    private String fValue;

    public String getValue() {
        return fValue;
    }

    public void setValue(String value) {
        fValue = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetricSetting && Objects.equals(fValue, ((MetricSetting) o).fValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fValue);
    }

    @Override
    public String toString() {
        return String.valueOf(fValue);
    }
}
