// Stand-in for Glide's stop watch (com.glide.util.StopWatch): starts timing on construction.
package com.glide.util;

public class StopWatch {

    private long fStart;
    private long fStop;
    private boolean fStopped;

    public StopWatch() {
        start();
    }

    /** Restarts timing from now. */
    public void start() {
        fStart = System.currentTimeMillis();
        fStopped = false;
    }

    /** Freezes the elapsed time. */
    public void stop() {
        if (!fStopped) {
            fStop = System.currentTimeMillis();
            fStopped = true;
        }
    }

    /** Sets the elapsed time back to zero and keeps timing from now. */
    public void reset() {
        start();
    }

    /** Elapsed milliseconds, up to stop() if stopped, otherwise up to now. */
    public long getTime() {
        return (fStopped ? fStop : System.currentTimeMillis()) - fStart;
    }
}
