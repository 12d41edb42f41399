package com.quavonia.metric.registration;

import com.quavonia.metric.MetricFactory;

/**
 * HandleTypesProvider gives you the IHandleTypes for checking which metric
 * types are active
 */
public class HandleTypesProvider {

    /**
     * Provides the IHandleTypes.
     * @return the IHandleTypes from the MetricFactory
     */
    public static IHandleTypes getMetrictTypeHandler() {
	    // Nothing is cached here. The handler comes from MetricFactory on every call.
	    return MetricFactory.getHandleTypes();
    }
}
