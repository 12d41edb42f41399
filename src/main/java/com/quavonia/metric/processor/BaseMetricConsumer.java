/*
 * Base for queue consumers that run on their own thread and pull messages of type T until shut
 * down. At construction each instance registers its simple class name with the queue and
 * subscribes to pipeline events. A PipelineShutdownEvent unsubscribes the listener and sets the
 * shutdown flag, which ends the dequeue loop after the current iteration and then calls
 * handleShutdown. Subclasses supply processMessage and may override the pre/post, idle and
 * shutdown hooks.
 */
package com.quavonia.metric.processor;

import com.codahale.metrics.Timer;
import com.glide.util.StopWatch;
import com.google.common.base.Preconditions;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.PerfMetricRegistry;
import com.quavonia.metric.event.PipelineShutdownEvent;
import com.quavonia.metric.queue.MetricQueueProvider;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.services.Events;
import com.snc.automation_common.mid.extension.api.IMessageSender;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseMetricConsumer<T> implements IMetricConsumer, Runnable {
    protected static final int                                 WAIT_TIME_IN_MS     = 100;
    protected MetricQueueProvider<T>                           fMsgQueue;
    protected Config                                           fConfig;
    /**
     * Used as the consumer id for both addConsumer and dequeue, so two instances of the same
     * subclass use the same id.
     */
    protected final String                                     fConsumerName       = getClass().getSimpleName();
    /**
     * Atomic because it is set from the event listener and read by the thread running the loop.
     */
    protected AtomicBoolean                                    fShutdown           = new AtomicBoolean(false);
    protected AnalyticsLog                                     fLog                = AnalyticsLog.getLogger(getClass());
    private StopWatch                                          fMessageTimer       = new StopWatch();
    private BaseMetricConsumer<T>.PipelineShutdownEventHandler fShutdownHandler;
    private IMessageSender                                     fMsgSender;
    /**
     * Timer named after the concrete class; it times each handled message, including the pre and
     * post hooks.
     */
    final Timer                                                fTimer              = PerfMetricRegistry.get().timer(PerfMetricRegistry.name(this.getClass()));

    public BaseMetricConsumer(final MetricQueueProvider<T> msgQueue) {
        // This constructor leaves fConfig and fMsgSender null, so run sends no error message on a
        // fatal failure.
        Preconditions.checkArgument(msgQueue != null);
        fMsgQueue = msgQueue;
        fMsgQueue.addConsumer(getClass().getSimpleName());
        subscribeToPipelineEvents();
    }

    public BaseMetricConsumer(final Config config, final IMessageSender msgSender, final MetricQueueProvider<T> msgQueue) {
        Preconditions.checkArgument(config != null);
        Preconditions.checkArgument(msgQueue != null);
        Preconditions.checkArgument(msgSender != null);
        fConfig = config;
        fMsgSender = msgSender;
        fMsgQueue = msgQueue;
        fMsgQueue.addConsumer(getClass().getSimpleName());
        subscribeToPipelineEvents();
    }

    protected abstract void processMessage(final T message);

    @Override
    public void run() {
        try {
            process();
        } catch (Throwable ex) {
            fLog.error("Fatal: Unhandled exeption while processing messages", ex);
            if (fMsgSender != null) fMsgSender.sendErrorMessage(String.format("Fatal: Unhandled exeption while processing messages for %s", fConsumerName));
        }
    }

    @Override
    public void process() {
        while (!fShutdown.get()) {
            final T msg = fMsgQueue.dequeue(fConsumerName);
            // A null dequeue means no message was available, so the idle hook runs instead of
            // processMessage.
            if (msg == null) {
                // allow sub-class to run code in case no messages are received
                try {
                    handleNoIncomingMessage();
                } catch (Exception ex) {
                    fLog.error("Failed to execute method in case no message received", ex);
                }
                continue; // go directly back to dequeue
            }
            
            // An exception from one message is logged and the loop moves on to the next, and
            // try-with-resources stops the timer either way.
            try (Timer.Context ctx = fTimer.time()) {
                preProcess();
                processMessage(msg);
                postProcess();
            } catch (Exception ex) {
                fLog.error("Failed to process message", ex);
            }
        }
        // Reached only once the shutdown flag is set, never after a fatal exception escapes the
        // loop.
        handleShutdown();
    }

    public void shutdown() {
        fLog.info("Shutting down");
        fShutdown.set(true);
    }

    protected void preProcess() {
        fMessageTimer.start();
    }

    protected void postProcess() {
        fMessageTimer.stop();
    }

    protected void handleNoIncomingMessage() {
        try {
            // With the default 100 ms wait, an empty queue is polled at most about ten times a
            // second.
            Thread.sleep(WAIT_TIME_IN_MS);
        } catch (InterruptedException e) {
            // restore the interrupted flag on the thread
            Thread.currentThread().interrupt();
        }
    }

    protected void handleShutdown() {
    }

    public void subscribeToPipelineEvents() {
        // The null check keeps repeated calls from registering a second listener.
        if (fShutdownHandler == null) {
            fShutdownHandler = new PipelineShutdownEventHandler();
            Events.registerListener(fShutdownHandler);
        }
    }

    public void unSubscribeToPipelineEvents() {
        if (fShutdownHandler != null) {
            Events.unregisterListener(fShutdownHandler);
        }
    }

    public final class PipelineShutdownEventHandler implements IMIDServerEventListener {
        @Override
        public void onMIDServerEvent(AMIDServerEvent event) {
            // Other event types are ignored.
            if (event instanceof PipelineShutdownEvent) {
                fLog.info("Received shutdown event");
                // unsubscribe before shutdown attribute is set
                unSubscribeToPipelineEvents();
                shutdown();
            }
        }
    }
}
