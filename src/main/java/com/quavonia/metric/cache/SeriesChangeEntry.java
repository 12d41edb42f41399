/*
 * SeriesEntry that also carries a ChangeInfo. The constructor stores the ChangeInfo without any
 * checks, and the setter can later replace it or set it to null.
 */
package com.quavonia.metric.cache;

import com.snc.clotho.itom.metric.processor.ChangeInfo;

public class SeriesChangeEntry extends SeriesEntry {

  private ChangeInfo fChangeInfo;

  public SeriesChangeEntry(String ciSysId, String metricTypeId, String resourceId, long sourceTime, long insertTime, ChangeInfo changeInfo) {
    super(ciSysId, metricTypeId, resourceId, sourceTime, insertTime);
    fChangeInfo = changeInfo;
  }

  public ChangeInfo getChangeInfo() {
    return fChangeInfo;
  }

  public void setChangeInfo(ChangeInfo info) {
    fChangeInfo = info;
  }
}
