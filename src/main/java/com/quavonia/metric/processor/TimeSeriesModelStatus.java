/*
 * Holds one model's trained time, checked time and classification; both constructors set the two
 * times, and each field has a getter and a setter to replace it later.
 */
package com.quavonia.metric.processor;

import com.snc.clotho.itom.analytics.common.stats.timeseries.TimeSeriesClass;

/**
 * Holds data for the model - when ending the training and when sending data to instance
 *
 */
public class TimeSeriesModelStatus {
    private long fTrainedTime;
    private long fCheckedTime;
    /**
     * Starts as UNRECOGNIZED, which the two-argument constructor leaves in place; only the
     * three-argument constructor or setClassifier replaces it.
     */
    private TimeSeriesClass.DataType fClassifier = TimeSeriesClass.DataType.UNRECOGNIZED;

    public TimeSeriesModelStatus(long trainedTime, long checkedTime) {
        fTrainedTime = trainedTime;
        fCheckedTime = checkedTime;

    }
    public TimeSeriesModelStatus(long trainedTime, long checkedTime, TimeSeriesClass.DataType classifier) {
        fTrainedTime = trainedTime;
        fCheckedTime = checkedTime;
        fClassifier = classifier;
    }
    public long getTrainedTime() {
        return fTrainedTime;
    }

    /**
     * Returns the value it has just stored, not the previous one, so a caller can set and use the
     * new time in one expression.
     */
    public long setTrainedTime(long trainedTime) {
        fTrainedTime = trainedTime;
        return trainedTime;
    }

    public long getCheckedTime() {
        return fCheckedTime;
    }

    public void setCheckedTime(long checked) {
        fCheckedTime = checked;
    }

    public TimeSeriesClass.DataType getClassifier() {
        return fClassifier;
    }

    public void setClassifier(TimeSeriesClass.DataType classifier) {
        fClassifier = classifier;
    }
}
