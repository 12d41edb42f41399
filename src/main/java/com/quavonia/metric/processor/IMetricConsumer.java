/*
 * Declares a single process() entry point that metric consumers implement.
 */
package com.quavonia.metric.processor;

public interface IMetricConsumer {

	public void process();

}
