/*
 * Sends CI time series responses taken from the write queue to the instance, with a limited number
 * of sends running at once. processMessage passes each message to toInstanceAsync, which blocks
 * the calling thread in await until fConcurrentWrites drops below the configured maximum and then
 * runs toInstance on the extension executor. toInstance makes one REST call that carries the
 * configured retry count. The counter is decremented when each submitted future completes, and the
 * async path ignores the boolean result.
 */
package com.quavonia.metric.processor;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.queue.MetricQueueProvider;
import com.quavonia.metric.rest.client.IInstanceRestClient;
import com.quavonia.mid.stats.MidPerformanceCollector;
import com.quavonia.mid.stats.MidStepRecorder;
import com.snc.automation_common.mid.extension.api.IExtensionExecutor;
import com.snc.automation_common.mid.extension.api.IMessageSender;
import com.snc.sa.metric.common.model.read.ts.CiTimeSeriesResponse;
import com.snc.sw.log.DiscoLog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

// TimeSeriesWriteSyncer sends queued time series models to the instance asynchronously.
public class TimeSeriesWriteSyncer extends BaseMetricConsumer<CiTimeSeriesResponse> {
    /**
     * Shared between the calling thread, which increments it before submitting, and the executor
     * tasks, whose completion decrements it.
     */
    private AtomicInteger fConcurrentWrites = new AtomicInteger();
    protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

    private Config fConfig;
    /**
     * Set only by the full constructor; init changes config and executor but not this.
     */
    private IMessageSender fMsgSender;
    private IExtensionExecutor fExecutor;

    private IInstanceRestClient fInstanceRestClient;
    private MidPerformanceCollector fPerfCollector;

    public TimeSeriesWriteSyncer(IInstanceRestClient instanceRestClient,
                                 MetricQueueProvider<CiTimeSeriesResponse> writeQueue) {
        super(writeQueue);
        fInstanceRestClient = instanceRestClient;
        fPerfCollector = new MidPerformanceCollector("Metric TimeSeriesWriteSyncer", new MidStepRecorder(), DiscoLog.getLogger(getClass()), 300, 300);
    }

    public TimeSeriesWriteSyncer(Config config,
                                 IMessageSender msgSender, IExtensionExecutor executor,
                                 IInstanceRestClient instanceRestClient,
                                 MetricQueueProvider<CiTimeSeriesResponse> writeQueue) {
        super(config, msgSender, writeQueue);
        fConfig = config;
        fMsgSender = msgSender;
        fExecutor = executor;

        fInstanceRestClient = instanceRestClient;
        fPerfCollector = new MidPerformanceCollector("Metric TimeSeriesWriteSyncer", new MidStepRecorder(), DiscoLog.getLogger(getClass()), 300, 300);
    }

    public void init(Config config, IExtensionExecutor executor) {
        fConfig = config;
        fExecutor = executor;
    }

    /**
     * Returns true only if sendTimeSeries returned without throwing. Retrying is left to the REST
     * client through the configured maximum retry count, and statistics are logged on every
     * outcome.
     */
    public boolean toInstance(CiTimeSeriesResponse ciModelSeries) {
        boolean status = false;
        try {
            MidStepRecorder.get().setTopic("TimeSeriesWriteSyncer");
            MidStepRecorder.get().startStep("10. toInstance");
            fInstanceRestClient.sendTimeSeries(ciModelSeries, fConfig.getTimeSeriesSyncerConfig().getMaxRetryCount());
            status = true;
        } catch (Exception e) {
            fLog.error("Failed to send time series to instance with exception ", e);
        } finally {
            fPerfCollector.logStatistics();
        }
        return status;
    }

    //toInstanceAsync waits for a free write slot, then sends the time series on the executor.
    public void toInstanceAsync(final CiTimeSeriesResponse ciModelSeries) {
        try {
            // Max minus one means that, for a limit of 3, this waits while 3 or more writes run,
            // so no more than 3 are in flight after the increment.
            await(fConfig.getTimeSeriesSyncerConfig().getMaxConcurrentWrites() - 1, fConcurrentWrites);
            fConcurrentWrites.incrementAndGet();

            CompletableFuture
                    .supplyAsync(() -> toInstance(ciModelSeries), fExecutor)
                    .exceptionally(error -> {
                        fLog.error("Failed to send time series to instance with error ", error);
                        fMsgSender.sendErrorMessage("Unexpected error on sending time series data to instance");
                        return null;
                    })
                    .thenAccept(result -> fConcurrentWrites.decrementAndGet());
        } catch (Throwable ex) {
            fLog.error("toInstanceAsync method failed to send message", ex);
        }
    }

    /**
     * Unlike the read syncer's version, an interrupt only restores the flag and does not return.
     * The loop ends only when the count falls to maxTaskCount.
     */
    void await(int maxTaskCount, AtomicInteger runningTaskCount) {
        while (runningTaskCount.get() > maxTaskCount) {
            try {
                Thread.sleep(WAIT_TIME_IN_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            fLog.debug("Concurrent writes: {}", runningTaskCount.get());
        }
    }

    @Override
    protected void processMessage(CiTimeSeriesResponse msg) {
        try {
            toInstanceAsync(msg);
        } catch (Throwable ex) {
            fLog.error("Failed to process message", ex);
        }
    }

    @Override
    protected void handleShutdown() {
        if (fPerfCollector != null) {
            fPerfCollector.shutdown();
        }
        super.handleShutdown();
    }
}
