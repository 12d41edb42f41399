/*
 * SeriesEntry that also carries an AnomalyInfo. The constructor stores the AnomalyInfo without any
 * checks, and the setter can later replace it or set it to null.
 */
package com.quavonia.metric.cache;

import com.snc.clotho.itom.metric.processor.AnomalyInfo;

public class SeriesAnomalyEntry extends SeriesEntry {

  private AnomalyInfo fAnomalyInfo;

  public SeriesAnomalyEntry(String ciSysId, String metricTypeId, String resourceId, long sourceTime, long insertTime, AnomalyInfo anomalyInfo) {
    super(ciSysId, metricTypeId, resourceId, sourceTime,insertTime);
    fAnomalyInfo = anomalyInfo;
  }

  public AnomalyInfo getAnomalyInfo() {
    return fAnomalyInfo;
  }

  public void setAnomalyInfo(AnomalyInfo info) {
    fAnomalyInfo = info;
  }
}
