/*
 * Holds a binding's start time and a per-instance timeout, read from configuration in seconds and
 * kept in milliseconds; adjustBindingTimeOut doubles the timeout up to the configured maximum, and
 * isTimeOut compares elapsed time against it.
 */
package com.quavonia.metric.cache;

import com.quavonia.mid.services.Config;
import com.snc.commons.MIDConfigParameter;

import java.util.Date;

/**
 * Tracks when a binding started and its timeout, which doubles on each adjustment up to a configured maximum.
 */
public class BindingStatusData {
    private int BINDING_TIMEOUT_SECONDS = Config.get().getIntProperty(MIDConfigParameter.METRIC_BINDING_TIMEOUT_SECONDS, 7200);
    private int BINDING_TIMEOUT_MAX_SECONDS = Config.get().getIntProperty(MIDConfigParameter.METRIC_BINDING_TIMEOUT_MAX_SECONDS, 21600);
    private int BINDING_TIMEOUT_MILLISECONDS = BINDING_TIMEOUT_SECONDS * 1000;
    private int BINDING_TIMEOUT_MAX_MILLISECONDS = BINDING_TIMEOUT_MAX_SECONDS * 1000;

    private Date fBindingStarted = new Date();
    private int fBindingTimeoutMilliSeconds = BINDING_TIMEOUT_MILLISECONDS;

    public Date getBindingStarted() {
        return fBindingStarted;
    }

    public void setBindingStarted(Date bindingStarted) {
        fBindingStarted = bindingStarted;
    }

    public int getBindingTimeoutMilliSeconds() {
        return fBindingTimeoutMilliSeconds;
    }

    public void setBindingTimeoutMilliSeconds(int timeoutMilliSeconds) { fBindingTimeoutMilliSeconds = timeoutMilliSeconds;}

    public void adjustBindingTimeOut() {
        // With the defaults, 7,200,000 ms becomes 14,400,000, then 28,800,000, which exceeds
        // 21,600,000 and is clamped to it.
        fBindingTimeoutMilliSeconds *= 2;

        if (fBindingTimeoutMilliSeconds > BINDING_TIMEOUT_MAX_MILLISECONDS) {
            fBindingTimeoutMilliSeconds = BINDING_TIMEOUT_MAX_MILLISECONDS;
        }
    }

    public boolean isTimeOut() {
        // Strictly greater, so elapsed time equal to the timeout is not yet a timeout.
        if ((System.currentTimeMillis() - fBindingStarted.getTime()) > fBindingTimeoutMilliSeconds) {
            return true;
        } else {
            return false;
        }
    }
}
