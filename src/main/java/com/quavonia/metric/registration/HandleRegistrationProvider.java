package com.quavonia.metric.registration;

import com.quavonia.metric.MetricFactory;

/*
 * HandleRegistrationProvider factory class, return the IHandleRegistration class to handle the metric table source
 * registration check
 */
public class HandleRegistrationProvider {

    /**
     * Provides the IHandleRegistration.
     *
     * @return the IHandleRegistration from the MetricFactory
     */
    public static IHandleRegistration getMetrictTypeHandler() {
        // Nothing is cached here. Each call returns whatever MetricFactory supplies at that
        // moment.
        return MetricFactory.getHandleRegistration();
    }
}
