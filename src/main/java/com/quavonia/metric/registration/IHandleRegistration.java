package com.quavonia.metric.registration;

import com.quavonia.metric.cache.model.MetricRegistrationCacheEntry;

/**
 * Supplies the registration entry that HandleTypes checks before it builds a type filter for a
 * source.
 */
public interface IHandleRegistration {
	
	/*
	 * return the source registration information for registration check when MID server send or receive metric data
	 *
	 * @param source, the source name
	 * 
	 * @return the MetricRegistrationCacheEntry object
	 */
	public MetricRegistrationCacheEntry getSourceRegistration(String source);
}
