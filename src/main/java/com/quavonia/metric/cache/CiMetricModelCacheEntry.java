/*
 * Holds a serializable model record for a series: a data-type classifier, a trained CompoundModel,
 * and trained, checked and expiration times. One constructor builds a trained entry. Another
 * builds a checked-only entry, which has no classifier, a trained time of 0 and an empty model.
 * The expiration time set in the field initializer applies unless the trained constructor or
 * setExpirationTime overwrites it.
 */
package com.quavonia.metric.cache;

import com.google.common.base.Preconditions;
import com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.TimeSeriesClass;
import com.snc.clotho.itom.metric.common.model.AnomalyConstants;
import com.snc.sa.analytics.common.util.TimeUtil;

import java.io.Serializable;

public class CiMetricModelCacheEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	private TimeSeriesClass.DataType fClassifier;
	private long fTrainedTime;
	private CompoundModel fCompoundModel;
	private long fCheckedTime;
	/**
	 * Computed when the object is created, so no-argument and checked-only entries expire
	 * MODEL_DEFAULT_EXPIRATION_TIME_MS after that moment.
	 */
	private long fExpirationTime = TimeUtil.getCurrentTime() + AnomalyConstants.MODEL_DEFAULT_EXPIRATION_TIME_MS;

	public CiMetricModelCacheEntry() {

	}

	public CiMetricModelCacheEntry(String classifier, long trainedTime, CompoundModel model, long expirationTime) {
		// Upper-cases the name before calling DataType.valueOf; a null name throws
		// NullPointerException and an unknown name throws IllegalArgumentException.
		this(TimeSeriesClass.DataType.valueOf(classifier.toUpperCase()), trainedTime, model, expirationTime);
	}

	public CiMetricModelCacheEntry(TimeSeriesClass.DataType classifier, long trainedTime, CompoundModel model,
			long expirationTime) {

		Preconditions.checkNotNull(classifier);
		Preconditions.checkArgument(trainedTime > 0);
		Preconditions.checkNotNull(model);

		fClassifier = classifier;
		fTrainedTime = trainedTime;
		fCompoundModel = model;
		// A trained entry starts with checked time 0 and takes its expiration only from the
		// argument, which is not validated.
		fCheckedTime = 0;
		fExpirationTime = expirationTime;
	}

	// Entry for a series that was only checked: no classifier and an empty model
	public CiMetricModelCacheEntry(long checkedTime) {

		Preconditions.checkArgument(checkedTime > 0);

		fClassifier = null;
		fTrainedTime = 0;
		// The model is set to a new empty CompoundModel, so getModel never returns null for
		// checked-only entries.
		fCompoundModel = new CompoundModel();
		fCheckedTime = checkedTime;
	}

	public TimeSeriesClass.DataType getClassifier() {
		return fClassifier;
	}

	public void setClassifier(TimeSeriesClass.DataType classifier) {
		fClassifier = classifier;
	}

	public void setClassifier(String classifier) {
		fClassifier = TimeSeriesClass.DataType.valueOf(classifier.toUpperCase());
	}

	public long getTrainedTime() {
		return fTrainedTime;
	}

	public void setTrainingTime(long trainedTime) {
		fTrainedTime = trainedTime;
	}

	public CompoundModel getModel() {
		return fCompoundModel;
	}

	public void setModel(CompoundModel model) {
		// Rejects null so the model field stays non-null, as both non-default constructors ensure.
		Preconditions.checkNotNull(model);
		fCompoundModel = model;
	}

	public long getCheckedTime() {
		return fCheckedTime;
	}

	public void setCheckedTime(long checkedTime) {
		fCheckedTime = checkedTime;
	}

	public long getExpirationTime() {
		return fExpirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		fExpirationTime = expirationTime;
	}
}
