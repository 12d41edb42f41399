/*
 * Callback naming the series keys whose configuration changed.
 */
package com.quavonia.metric.config;

import com.snc.sa.metric.common.model.SeriesKey;

import java.util.Set;

public interface IUpdateListener {

	public void configUpdated(Set<SeriesKey> keys);
	
}
