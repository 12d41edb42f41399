/*
 * Each raw metric gets its identifier from this handler's NormalizerUtil and is then passed to the
 * normalizer from MetricFactory. The list overload does this one metric at a time, in list order.
 */
package com.quavonia.metric.processor;

import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.api.IMetricHandler;
import com.quavonia.metric.model.RawMetric;

import java.util.List;

/**
 * Sets the identifier of incoming raw metrics and passes them to the normalizer.
 */
public class MetricHandler implements IMetricHandler {

	private NormalizerUtil fNormalizerUtil;

	public MetricHandler() {
		fNormalizerUtil = new NormalizerUtil();
	}

	@Override
	public void handleMetric(RawMetric metric) {

		// The identifier is set before the normalizer sees the metric.
		metric.setIdentifier(fNormalizerUtil.getIdentifier(metric));
		MetricFactory.getNormalizer().processMetric(metric);
	}

	@Override
	public void handleMetric(List<RawMetric> metrics) {

		for (RawMetric metric : metrics) {
			handleMetric(metric);
		}
	}

}
