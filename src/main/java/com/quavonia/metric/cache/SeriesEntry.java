/*
 * Holds the identity of a time-series point (CI sys id, metric type, resource id) together with
 * its source and insert timestamps; subclasses add the payload.
 */
package com.quavonia.metric.cache;

import com.google.common.base.Preconditions;

// a base class for time series entries
public class SeriesEntry {

  private String fCiSysId;
  private String fMetricTypeId;
  private String fResourceId;
  private long fInsertTime;
  private long fSourceTime;

  /**
   * Null ciSysId or metricTypeId throws NullPointerException, and sourceTime of 0 or less throws
   * IllegalArgumentException. resourceId may be null, and insertTime is not checked at all.
   */
  public SeriesEntry(String ciSysId, String metricTypeId, String resourceId, long sourceTime, long insertTime) {
    Preconditions.checkNotNull(ciSysId, "ciId must be not null");
    Preconditions.checkNotNull(metricTypeId, "metricTypeId must be not null");
    Preconditions.checkArgument(sourceTime > 0, "sourceTime must be > 0");

    fCiSysId = ciSysId;
    fMetricTypeId = metricTypeId;
    fResourceId = resourceId;
    fSourceTime = sourceTime;
    fInsertTime = insertTime;
  }

  public String getCiSysId() {
    return fCiSysId;
  }

  public String getMetricTypeId() {
    return fMetricTypeId;
  }

  public String getResourceId() {
    return fResourceId;
  }

  public long getSourceTimestamp() {
    return fSourceTime;
  }

  public long getInsertTime() {
    return fInsertTime;
  }

  /**
   * None of the setters repeat the constructor checks, so a null id or a zero source time can be
   * set after construction.
   */
  public void setCiSysId(String ciId) {
    fCiSysId = ciId;
  }

  public void setMetricTypeId(String metricTypeId) {
    fMetricTypeId = metricTypeId;
  }

  public void setSourceTime(long timestamp) {
    fSourceTime = timestamp;
  }

  public void setInsertTime(long timestamp) {
    fInsertTime = timestamp;
  }

  public void setResourceId(String resourceId) {
    fResourceId = resourceId;
  }
}
