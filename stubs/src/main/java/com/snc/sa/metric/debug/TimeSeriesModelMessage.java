// Stand-in for the metric library's TimeSeriesModelMessage (com.snc.sa.metric.debug): the debug view of one series' model
// cache entry (component presence, times, Base64 model content). Serializable: it returns from an Ignite affinity call.
package com.snc.sa.metric.debug;

public class TimeSeriesModelMessage extends DebugMessage {

    private static final long serialVersionUID = 1L;

    private String fCiSysId;
    private String fMetricTypeId;
    private String fClassifier;
    private long fTrainedTime;
    private long fCheckedTime;
    private long fExpirationTime;
    private boolean fLocalLevelModel;
    private boolean fTimeSeriesModel;
    private boolean fStationaryNonParametricModel;
    private String fContent;

    public TimeSeriesModelMessage(String ciSysId, String metricTypeId) {
        fCiSysId = ciSysId;
        fMetricTypeId = metricTypeId;
    }

    public String getCiSysId() {
        return fCiSysId;
    }

    public String getMetricTypeId() {
        return fMetricTypeId;
    }

    public String getClassifier() {
        return fClassifier;
    }

    public void setClassifier(String classifier) {
        fClassifier = classifier;
    }

    public long getTrainedTime() {
        return fTrainedTime;
    }

    public void setTrainedTime(long trainedTime) {
        fTrainedTime = trainedTime;
    }

    public long getCheckedTime() {
        return fCheckedTime;
    }

    public void setCheckedTime(long checkedTime) {
        fCheckedTime = checkedTime;
    }

    public long getExpirationTime() {
        return fExpirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        fExpirationTime = expirationTime;
    }

    public boolean isLocalLevelModel() {
        return fLocalLevelModel;
    }

    public void setLocalLevelModel(boolean present) {
        fLocalLevelModel = present;
    }

    public boolean isTimeSeriesModel() {
        return fTimeSeriesModel;
    }

    public void setTimeSeriesModel(boolean present) {
        fTimeSeriesModel = present;
    }

    public boolean isStationaryNonParametricModel() {
        return fStationaryNonParametricModel;
    }

    public void setStationaryNonParametricModel(boolean present) {
        fStationaryNonParametricModel = present;
    }

    public String getContent() {
        return fContent;
    }

    public void setContent(String content) {
        fContent = content;
    }
}
