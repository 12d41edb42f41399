package com.quavonia.metric.queue;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.glide.util.StringUtil;
import com.google.common.base.Preconditions;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.PerfMetricRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * MetricQueueProvider holds one queue per consumer and puts each message in all consumer queues
 */
public class MetricQueueProvider<T> {
    private static final long WAIT_TIME = 100;

    /**
     * One queue per consumer name. The three maps use the same keys and are filled together in
     * addConsumer, so dequeue, peek and size on a name that was never added throw
     * NullPointerException.
     */
    private Map<String, ConcurrentLinkedQueue<T>> fConsumerQueues = new HashMap<>();
    /**
     * Sizes are kept in separate counters because ConcurrentLinkedQueue.size() walks the whole
     * queue.
     */
    private Map<String, AtomicLong> fConsumerQueuesSize = new HashMap<>();
    private Map<String, Meter> fConsumerMsgDroppedRate = new HashMap<>();
    private long fLastErrorPrint = 0;
    private final static int PRINT_ERROR_INTERVAL_MSEC = 5000;

    private String fName;
    /**
     * Volatile so that a new limit from setQueueSize is seen by threads already spinning in
     * enqueueWait.
     */
    private volatile long fMaxQueueSize;

    protected AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());

    public MetricQueueProvider(String name, long maxQueueSize) {
        Preconditions.checkArgument(StringUtil.notNil(name), "queue name should be specified");
        // With 0, enqueue keeps only the newest message and counts each call as a drop, and
        // enqueueWait waits until the limit is raised.
        Preconditions.checkArgument(maxQueueSize >= 0, "maxQueueSize (%s) must >= 0", maxQueueSize);
        fName = name;
        fMaxQueueSize = maxQueueSize;
    }

    public void setQueueSize(long maxQueueSize) {
        Preconditions.checkArgument(maxQueueSize >= 0, "maxQueueSize (%s) must >= 0", maxQueueSize);
        fMaxQueueSize = maxQueueSize;
    }

    public String getName() {
        return fName;
    }

    public void addConsumer(final String consumerName) {
        Preconditions.checkArgument(StringUtil.notNil(consumerName));

        // Check if consumer already exists
        if (fConsumerQueues.containsKey(consumerName)) {
            fLog.warn("MetricQueueProvider already has a consumer by this name: {}", consumerName);
            return;
        }

        ConcurrentLinkedQueue<T> msgQueue = new ConcurrentLinkedQueue<T>();
        fConsumerQueues.put(consumerName, msgQueue);

        fConsumerQueuesSize.put(consumerName, new AtomicLong());

        String gaugeName = MetricRegistry.name("Queue", fName, consumerName);
        // Dropwizard's register throws IllegalArgumentException on a duplicate name, so a gauge
        // left by an earlier provider with the same name and consumer is removed first.
        if (PerfMetricRegistry.get().getGauges().containsKey(gaugeName)) {
            PerfMetricRegistry.get().remove(gaugeName);
        }

        PerfMetricRegistry.get().register(gaugeName, new Gauge<Long>() {

            @Override
            public Long getValue() {
                // Reports the counter, not the queue itself.
                return fConsumerQueuesSize.get(consumerName).get();
            }
        });

        String counterName = MetricRegistry.name("Queue", fName, consumerName, "messageDroppedRate");

        // meter() returns an existing meter of the same name, so drop counts carry over when a
        // provider is re-created.
        fConsumerMsgDroppedRate.put(consumerName, PerfMetricRegistry.get().meter(counterName));
    }

    /**
     * This should be used with caution, it may result in blocked thread.
     * This function will block the thread until it can put message in all consumer queues.
     *
     * @param msg the message to enqueue, ignored if null
     */
    public void enqueueWait(T msg) {
        if (msg == null) {
            return;
        }

        // Consumers are served one after another, so a full queue holds back delivery to every
        // consumer that comes after it.
        fConsumerQueues.forEach((consumerName, queue) -> {
            // Spin while consumer queue is full until there is space to
            // insert.
            // If the consumer is not consuming this may get blocked for
            // ever
            while (fConsumerQueuesSize.get(consumerName).get() >= fMaxQueueSize) {
                try {
                    Thread.sleep(WAIT_TIME);
                } catch (InterruptedException e) {
                    // set interrupt flag
                    Thread.currentThread().interrupt();
                }

                long currentTime = System.currentTimeMillis();

                // The timestamp is shared by all consumers, so this log line appears at most once
                // every 5000 ms per provider.
                if (currentTime - fLastErrorPrint > PRINT_ERROR_INTERVAL_MSEC) {
                    fLog.info("Max queue size ({}) is exceeded for enqueueWait, MetricQueueProvider name: {}, consumer queue name: {}, waiting to enqueue ...",
                            fMaxQueueSize, fName, consumerName);
                    fLastErrorPrint = currentTime;
                }
            }

            fConsumerQueuesSize.get(consumerName).incrementAndGet();
            queue.offer(msg);

        });
    }

    /**
     * Enqueue messages in all consumer queues
     *
     * @param msg the message to enqueue, ignored if null
     */
    public void enqueue(T msg) {
        if (msg == null) {
            return;
        }

        fConsumerQueues.forEach((consumerName, queue) -> {
            // At capacity one message goes out and one comes in, so the counter is not changed.
            // With a limit of 3 and a size of 3, the oldest is polled, the new one is offered, and
            // the size stays 3.
            if (fConsumerQueuesSize.get(consumerName).get() >= fMaxQueueSize) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - fLastErrorPrint > PRINT_ERROR_INTERVAL_MSEC) {
                    fLog.info("Max queue size ({}) is exceeded, MetricQueueProvider name: {}, consumer queue name: {}",
                            fMaxQueueSize, fName, consumerName);
                    fLastErrorPrint = currentTime;
                }

                // Queue is full: drop the oldest message
                queue.poll();

                fConsumerMsgDroppedRate.get(consumerName).mark();
            } else {
                fConsumerQueuesSize.get(consumerName).incrementAndGet();
            }

            queue.offer(msg);
        });
    }

    /**
     * Dequeue message for a specific consumer
     *
     * @param consumerName
     * @return the next message, or null if the queue is empty
     */
    public T dequeue(String consumerName) {
        T msg = fConsumerQueues.get(consumerName).poll();
        // The counter drops only when a message was actually taken, so polling an empty queue
        // leaves it at 0.
        if (msg != null)
            fConsumerQueuesSize.get(consumerName).decrementAndGet();

        return msg;
    }

    /**
     * Peek message for a specific consumer
     *
     * @param consumerName
     * @return the next message, or null if the queue is empty
     */
    public T peek(String consumerName) {
        return fConsumerQueues.get(consumerName).peek();
    }

    public long size(String consumerName) {
        return fConsumerQueuesSize.get(consumerName).get();
    }

    public boolean hasConsumer(String consumerName) {
        return fConsumerQueues.containsKey(consumerName);
    }

    /**
     * Reset all consumer queues
     */
    public void resetQueue() {
        // Consumers, their gauges and their drop meters stay registered. Only the contents and
        // counters are reset.
        fConsumerQueues.values().forEach(queue -> queue.clear());
        fConsumerQueuesSize.values().forEach(size -> size.set(0));
    }
}
