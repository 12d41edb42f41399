/*
 * Maps each metric field constant to its key string; toString returns that key, so a constant
 * placed in string concatenation yields the key itself.
 */
package com.quavonia.metric.connector;

public class MetricInfoDefinitions {

    public enum MetricInfoEnum {
        MetricInfo("metricInfo"),
        MetricType("metricType"), MetricValue("metricValue"), MetricTimeMill("metricTimeMill"), MetricFullName("metricFullName"),
        MetricHost("metricHost"), MetricMonitoredObjType("metricMonitoredObjectType"), MetricCiFullName("MonitoringObjectFullName");

        private String value;

        private MetricInfoEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        @Override
        public String toString() {
            return this.getValue();
        }

    }
}
