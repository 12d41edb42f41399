/*
 * Checks capacity per consumer, with two consumers reading one queue of size 2 at different paces.
 */
package com.quavonia.metric.queue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Every consumer gets every message; a full queue drops its oldest message.
 */
public class MetricQueueProviderTest {

    @Test
    public void fullQueueDropsTheOldestMessageOfThatConsumerOnly() {
        MetricQueueProvider<String> queue = new MetricQueueProvider<>("test", 2);
        queue.addConsumer("slow");
        queue.addConsumer("fast");
        queue.enqueue("a");
        assertEquals("a", queue.dequeue("fast"));
        queue.enqueue("b");
        // After c, slow has dropped a and holds b and c. fast already took a, so it also holds b
        // and c.
        queue.enqueue("c");
        assertEquals(2, queue.size("slow"));
        assertEquals("b", queue.dequeue("slow"));
        assertEquals("c", queue.dequeue("slow"));
        assertEquals("b", queue.dequeue("fast"));
    }
}
