/*
 * A queue consumer that passes each normalized point to the shared anomaly detector.
 */
package com.quavonia.metric.processor;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.buffer.TsPoint;
import com.quavonia.metric.queue.MetricQueueProvider;
import com.snc.automation_common.mid.extension.api.IMessageSender;

public class NormalizedMetricConsumer extends BaseMetricConsumer<TsPoint> {
    
    protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());     
    
    public NormalizedMetricConsumer(Config config, IMessageSender msgSender, MetricQueueProvider<TsPoint> msgQueue) {
        super(config, msgSender, msgQueue);
    }

    @Override
    protected void processMessage(TsPoint metric) {
        // Catches Throwable, including Errors, and logs it with the point's CI, resource and
        // metric ids. No failure escapes processMessage.
        try { 
            MetricFactory.getAnomalyDetector().processMessage(metric);
        } catch(Throwable ex) {
            fLog.error("Failed to process message for ci: {}, resource: {} and metric: {}",
                    metric.getCiSysId(), metric.getResourceId(), metric.getMetricTypeId(), ex);
        }
    }
}
