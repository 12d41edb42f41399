/*
 * Holds one CI score reading: the CI sys id, the time of the reading and its float value. There
 * are no setters, so the values stay as they were given to the constructor.
 */
package com.quavonia.metric.buffer;

/**
 * Container class for CI score readings.
 */
public final class CiScore {

    private String fCiSysId;
    private long fTimestamp;
    private float fValue;

    public CiScore(String ciSysId, long timestamp, float value) {
        this.fCiSysId = ciSysId;
        this.fTimestamp = timestamp;
        this.fValue = value;
    }

    public String getCiSysId() {
        return fCiSysId;
    }

    public long getTimestamp() {
        return fTimestamp;
    }

    public float getValue() {
        return fValue;
    }
}
