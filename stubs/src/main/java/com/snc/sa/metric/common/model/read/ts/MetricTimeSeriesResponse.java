// Stand-in for the metric library's MetricTimeSeriesResponse (com.snc.sa.metric.common.model.read.ts): one learned model
// record of a CI (immutable; built with MetricTimeSeriesResponse.Builder).
package com.snc.sa.metric.common.model.read.ts;

import java.io.Serializable;

public class MetricTimeSeriesResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fResourceId;
    private final String fMetricTypeId;
    private final String fClassifier;
    private final long fTrainedTime;
    private final byte[] fSerializedModel;
    private final String fModelType;
    private final long fExpirationTime;

    private MetricTimeSeriesResponse(Builder b) {
        fResourceId = b.fResourceId;
        fMetricTypeId = b.fMetricTypeId;
        fClassifier = b.fClassifier;
        fTrainedTime = b.fTrainedTime;
        fSerializedModel = b.fSerializedModel;
        fModelType = b.fModelType;
        fExpirationTime = b.fExpirationTime;
    }

    public String getResourceId() {
        return fResourceId;
    }

    public String getMetricTypeId() {
        return fMetricTypeId;
    }

    public String getClassifier() {
        return fClassifier;
    }

    public long getTrainedTime() {
        return fTrainedTime;
    }

    public byte[] getSerializedModel() {
        return fSerializedModel;
    }

    public String getModelType() {
        return fModelType;
    }

    public long getExpirationTime() {
        return fExpirationTime;
    }

    public static class Builder {
        private String fResourceId;
        private String fMetricTypeId;
        private String fClassifier;
        private long fTrainedTime;
        private byte[] fSerializedModel;
        private String fModelType;
        private long fExpirationTime;

        public Builder setResourceId(String resourceId) {
            fResourceId = resourceId;
            return this;
        }

        public Builder setMetricTypeId(String metricTypeId) {
            fMetricTypeId = metricTypeId;
            return this;
        }

        public Builder setClassifier(String classifier) {
            fClassifier = classifier;
            return this;
        }

        public Builder setTrainedTime(long trainedTime) {
            fTrainedTime = trainedTime;
            return this;
        }

        public Builder setSerializedModel(byte[] serializedModel) {
            fSerializedModel = serializedModel;
            return this;
        }

        public Builder setModelType(String modelType) {
            fModelType = modelType;
            return this;
        }

        public Builder setExpirationTime(long expirationTime) {
            fExpirationTime = expirationTime;
            return this;
        }

        public MetricTimeSeriesResponse build() {
            return new MetricTimeSeriesResponse(this);
        }
    }
}
