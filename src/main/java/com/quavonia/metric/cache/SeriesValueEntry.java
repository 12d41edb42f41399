/*
 * SeriesEntry whose payload is a single float sample value. The value is set in the constructor
 * and can be replaced through the setter.
 */
package com.quavonia.metric.cache;

public class SeriesValueEntry extends SeriesEntry {

  private float fValue;

  public SeriesValueEntry(String ciSysId, String metricTypeId, String resourceId, long sourceTime, long insertTime, float value) {
    super(ciSysId, metricTypeId, resourceId, sourceTime, insertTime);
    fValue = value;
  }

  public float getValue() {
    return fValue;
  }

  public void setValue(float value) {
    fValue = value;
  }
}
