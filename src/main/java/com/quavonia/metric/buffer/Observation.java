/*
 * A base class for a value of any type stamped with a long time, where both the time and the value
 * can be replaced through setters after construction. Subclasses fix the value type.
 */
package com.quavonia.metric.buffer;

public abstract class Observation<T> {

    private long fTime;
    private T fValue;

    public Observation(long time, T value) {
        fTime = time;
        fValue = value;
    }

    public long getTime() {
        return fTime;
    }

    public void setTime(long time) {
        this.fTime = time;
    }

    public T getValue() {
        return fValue;
    }

    public void setValue(T value) {
        this.fValue = value;
    }
}
