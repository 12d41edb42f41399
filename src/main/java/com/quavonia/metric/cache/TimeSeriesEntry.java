/*
 * Serializable holder for one trained time-series model: its CI, resource and metric type ids, a
 * classifier, the training time, and opaque content bytes.
 */
package com.quavonia.metric.cache;

import com.glide.util.StringUtil;
import com.google.common.base.Preconditions;

import java.io.Serializable;

public class TimeSeriesEntry implements Serializable {
  /**
   * A fixed version id keeps serialized entries readable as long as the fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;

  private String fCiSysId;
  private String fResourceId;
  private String fMetricTypeId;
  private String fClassifier;
  private long fTrainedTime;
  private byte[] fContent;

  /**
   * Leaves every field null or 0 and skips all of the checks in the other constructor.
   */
  public TimeSeriesEntry() {
    
  }

  /**
   * ciSysId, metricTypeId and classifier must pass StringUtil.notNil, and trainedTime must be
   * above 0, or IllegalArgumentException is thrown. resourceId and content may be null, and
   * content is stored without a copy.
   */
  public TimeSeriesEntry(String ciSysId, String resourceId, String metricTypeId, String classifier, long trainedTime, byte[] content) {
    Preconditions.checkArgument(StringUtil.notNil(ciSysId));
    Preconditions.checkArgument(StringUtil.notNil(metricTypeId));
    Preconditions.checkArgument(StringUtil.notNil(classifier));
    Preconditions.checkArgument(trainedTime > 0);

    fCiSysId = ciSysId;
    fResourceId = resourceId;
    fMetricTypeId = metricTypeId;
    fClassifier = classifier;
    fTrainedTime = trainedTime;
    fContent = content;
  }

  public String getCiSysId() {
    return fCiSysId;
  }

  public void setCiSysId(String ciSysId) {
    fCiSysId = ciSysId;
  }

  public String getMetricTypeId() {
    return fMetricTypeId;
  }

  public void setMetricTypeId(String metricTypeId) {
    fMetricTypeId = metricTypeId;
  }

  public String getResourceId() {
    return fResourceId;
  }

  public void setResourceId(String resourceId) {
    fResourceId = resourceId;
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

  /**
   * The setter is named setTrainingTime, but it writes the same field that getTrainedTime reads.
   */
  public void setTrainingTime(long trainedTime) {
    fTrainedTime = trainedTime;
  }

  /**
   * Returns the stored array itself, so a caller that modifies it changes this entry.
   */
  public byte[] getContent() {
    return fContent;
  }

  public void setContent(byte[] content) {
    fContent = content;
  }
}
