/*
 * Spreads normalized metric points over a set of bounded queues, each drained by its own consumer
 * task on the executor. A point's queue is chosen from its CI sys id, so the queue and consumer
 * lists must be built by initialize before enqueue is called.
 */
package com.quavonia.metric.processor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.buffer.TsPoint;
import com.quavonia.metric.queue.MetricQueueProvider;
import com.snc.automation_common.mid.extension.api.IExtensionExecutor;
import com.snc.automation_common.mid.extension.api.IMessageSender;
import com.snc.sa.analytics.common.util.MetricsPartitionUtil;

import java.util.List;

public class NormalizedMetricManager {
    
    protected Config fConfig;
    protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());     
    private IMessageSender fMsgSender;
    private IExtensionExecutor fExecutor;
    private List<NormalizedMetricConsumer> fNormalizedMetricConsumers = Lists.newArrayList();
    private List<MetricQueueProvider<TsPoint>> fNormalizedMetricQueues = Lists.newArrayList();
    /**
     * The total capacity, split evenly across the queues.
     */
    private static final long MAX_NORMALIZED_METRIC_QUEUE_SIZE_DEFAULT = 3000000L;
    private int fConsumerCount;
    private int fOriginalConsumerCount;
    
    public void initialize(Config config, IMessageSender msgSender, IExtensionExecutor executor) {
        Preconditions.checkArgument(config != null);
        Preconditions.checkArgument(msgSender != null);
        Preconditions.checkArgument(executor != null);
        fConfig = config;
        fMsgSender = msgSender;
        fExecutor = executor;
        initialize0();
    }

    public void enqueue(TsPoint metric) {
        // The index is computed from the CI sys id and the consumer count, not from the configured
        // count.
        int queueIndex = MetricsPartitionUtil.getBatchIndex(metric.getCiSysId(), fConsumerCount);
        fNormalizedMetricQueues.get(queueIndex).enqueue(metric);
    }
    
    /**
     * Clears the queues in place; the consumers keep running against the same queue objects.
     */
    public void resetQueues() {
        for (MetricQueueProvider<TsPoint> q : fNormalizedMetricQueues) {
            q.resetQueue();
        }
    }
    
    private void initialize0() {
        // Replaces both lists, so each initialize call creates new queues and new consumers.
        fNormalizedMetricQueues = Lists.newArrayList();
        fNormalizedMetricConsumers = Lists.newArrayList();
        fOriginalConsumerCount = fConfig.valueAsInteger("normalized_metric_queue_consumer_count");
        // if the configured count does not divide 420, use one more consumer
        fConsumerCount = (420 % fOriginalConsumerCount == 0) ? fOriginalConsumerCount : fOriginalConsumerCount + 1;
        if(fConsumerCount != fOriginalConsumerCount) {
            fLog.info("Internally switched normalize metric queue consumer count to {} from {} for uniform distribution of load", 
                    new Object[]{fConsumerCount, fOriginalConsumerCount});
        }
        for (int i = 0; i < fConsumerCount; i++) {
            String queueName = String.format("normalizedMetrics_%d", i);
            // The capacity uses integer division; with 7 consumers, each queue holds 428,571
            // points.
            MetricQueueProvider<TsPoint> queue = new MetricQueueProvider<TsPoint>(queueName, MAX_NORMALIZED_METRIC_QUEUE_SIZE_DEFAULT/fConsumerCount);
            fNormalizedMetricQueues.add(queue);
            NormalizedMetricConsumer consumer = new NormalizedMetricConsumer(fConfig, fMsgSender, queue);
            fNormalizedMetricConsumers.add(consumer);
            execute(consumer);
        }
    }
    
    private void execute(Runnable task) {
        fExecutor.execute(task);        
    }
    
}
