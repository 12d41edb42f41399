// Stand-in for Glide's semaphore (com.glide.util.Semaphore): non-blocking permits whose number can be changed.
package com.glide.util;

public class Semaphore {

    private int fMaxSize;
    private int fInUse;

    public Semaphore(int permits) {
        fMaxSize = permits;
    }

    /** Takes a permit if one is free; never blocks. */
    public synchronized boolean get() {
        if (fInUse >= fMaxSize) {
            return false;
        }
        fInUse++;
        return true;
    }

    public synchronized void release() {
        if (fInUse > 0) {
            fInUse--;
        }
    }

    public synchronized int availablePermits() {
        return Math.max(0, fMaxSize - fInUse);
    }

    /** Changes the number of permits; permits already taken stay taken. */
    public synchronized void setMaxSize(int maxSize) {
        fMaxSize = maxSize;
    }

    public synchronized int getMaxSize() {
        return fMaxSize;
    }
}
