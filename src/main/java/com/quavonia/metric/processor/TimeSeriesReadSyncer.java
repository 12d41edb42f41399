/*
 * Pulls stored models for one CI at a time from the instance and loads them into the
 * TimeSeriesStore. Each ModelSyncInfo reaches fromInstanceAsync through processMessage. That
 * method blocks the calling thread until fewer reads than the configured maximum are in flight,
 * then runs fromInstance on the extension executor. fromInstance fetches the CI's metric
 * responses, hands each one to the store's updateModel, and then clears the CI's pending flag in
 * the store, whether or not the fetch worked. The fConcurrentReads counter is shared between the
 * calling thread and the executor tasks.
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
import com.snc.sa.metric.common.model.MetricModelType;
import com.snc.sa.metric.common.model.read.ts.CiTimeSeriesResponse;
import com.snc.sa.metric.common.model.read.ts.MetricTimeSeriesResponse;
import com.snc.sa.metric.common.model.read.ts.ModelSyncInfo;
import com.snc.sw.log.DiscoLog;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeSeriesReadSyncer extends BaseMetricConsumer<ModelSyncInfo> {
    /**
     * Incremented on the calling thread before a read is submitted, and decremented when that
     * read's future completes.
     */
    private AtomicInteger fConcurrentReads = new AtomicInteger();
    protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

    private Config fConfig;
    /**
     * Set only by the full constructor, and init leaves it alone, so the error message in
     * fromInstanceAsync is skipped when it is null.
     */
    private IMessageSender fMsgSender;
    private IExtensionExecutor fExecutor;

    private IInstanceRestClient fInstanceRestClient;
    private TimeSeriesStore fTimeSeriesStore;
    private MidPerformanceCollector fPerfCollector;

    public TimeSeriesReadSyncer(IInstanceRestClient instanceRestClient, TimeSeriesStore timeSeriesStore, MetricQueueProvider<ModelSyncInfo> readQueue) {
        super(readQueue);
        fInstanceRestClient = instanceRestClient;
        fTimeSeriesStore = timeSeriesStore;
        fPerfCollector = new MidPerformanceCollector("Metric TimeSeriesReadSyncer", new MidStepRecorder(), DiscoLog.getLogger(getClass()), 300, 300);
    }

    public TimeSeriesReadSyncer(Config config, IMessageSender msgSender, IExtensionExecutor executor,
                                IInstanceRestClient instanceRestClient,
                                TimeSeriesStore timeSeriesStore,
                                MetricQueueProvider<ModelSyncInfo> readQueue) {
        super(config, msgSender, readQueue);
        fConfig = config;
        fMsgSender = msgSender;
        fExecutor = executor;

        fInstanceRestClient = instanceRestClient;
        fTimeSeriesStore = timeSeriesStore;
        fPerfCollector = new MidPerformanceCollector("Metric TimeSeriesReadSyncer", new MidStepRecorder(), DiscoLog.getLogger(getClass()), 300, 300);
    }

    /**
     * Instances built with the short constructor need this before any message arrives, because
     * fromInstanceAsync reads both fields.
     */
    public void init(Config config, IExtensionExecutor executor) {
        fConfig = config;
        fExecutor = executor;
    }

    /**
     * Returns true when the instance sent at least one metric response, even if storing some of
     * them failed. An empty or null list, or any exception from the fetch, gives false.
     */
    private boolean fromInstance(ModelSyncInfo syncInfo) {
        boolean status = false;
        CiTimeSeriesResponse ciResponse = null;
        String ciSysId = syncInfo.getCiSysId();
        MetricModelType queryModelType = syncInfo.getMetricModelType();
        try {
            MidStepRecorder.get().setTopic("TimeSeriesReadSyncer");
            MidStepRecorder.get().startStep("10. fromInstance");
            // Any exception here, including a null response dereferenced on the next line, goes
            // straight to the outer catch, so nothing is stored for this CI.
            ciResponse = fInstanceRestClient.getTimeSeries(ciSysId, null, queryModelType);

            List<MetricTimeSeriesResponse> metricResponses = ciResponse.getMetricResponses();

            MidStepRecorder.get().startStep("20. insertOrUpdateTimeSeriesEntry");
            if(metricResponses != null && metricResponses.size() >0) {
                for (MetricTimeSeriesResponse metricResponse : metricResponses) {
                    String metricTypeId = metricResponse.getMetricTypeId();
                    try {
                        String resourceId = metricResponse.getResourceId();
                        String classifier = metricResponse.getClassifier();
                        long trainedTime = metricResponse.getTrainedTime();
                        byte[] value = metricResponse.getSerializedModel();
                        long expirationTime = metricResponse.getExpirationTime();
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // MetricModelType constant; the per-metric catch logs it and moves on to
                        // the next response.
                        MetricModelType responseModelType = MetricModelType.valueOf(metricResponse.getModelType());
                        fLog.debug("Received {} model from instance for ci {}", responseModelType, ciSysId);
                        fTimeSeriesStore.updateModel(ciSysId, resourceId, metricTypeId, classifier, trainedTime, value, responseModelType, expirationTime);
                    } catch (Exception e) {
                        fLog.error("Failed to store the model of metric {} for ci {}", metricTypeId, ciSysId, e);
                    }
                }
                status = true;
            }
        } catch (Exception e) {
            fLog.error("Failed to get time series for ci: {} with exception", ciSysId, e);
        } finally {
            // Without this, the putIfAbsent guard in the store would keep dropping every later
            // request for this CI.
            fTimeSeriesStore.resetCiSyncStatus(ciSysId);
            fPerfCollector.logStatistics();
        }
        return status;
    }

    private void fromInstanceAsync(final ModelSyncInfo syncInfo) {
        try {
            // Passing max minus one makes await return once at most max-1 reads run, so after the
            // increment at most max are in flight. With a limit of 4, this waits while 4 or more
            // are running.
            await(fConfig.getTimeSeriesSyncerConfig().getMaxConcurrentReads() - 1, fConcurrentReads);
            fConcurrentReads.incrementAndGet();

            // exceptionally turns a failure into a null result, so thenAccept runs after success
            // and failure alike and each submitted task gives its slot back.
            CompletableFuture
                    .supplyAsync(() -> {
                        return fromInstance(syncInfo);
                    }, fExecutor)

                    .exceptionally(error -> {
                        fLog.error("Failed to get time series from instance with error ", error);
                        if (fMsgSender != null) fMsgSender.sendErrorMessage("Unexpected error on retrieving time series data from instance");
                        return null;
                    })
                    .thenAccept(result -> fConcurrentReads.decrementAndGet());
        } catch (Exception ex) {
            fLog.error("Failed to read from instance", ex);
        }
    }

    /**
     * Polls the counter and sleeps WAIT_TIME_IN_MS between checks. On interrupt it restores the
     * flag and returns at once, so the caller submits the read without waiting.
     */
    private void await(int maxTaskCount, AtomicInteger runningTaskCount) {
        fLog.debug("In await Max {} Running {}", maxTaskCount, runningTaskCount.get());
        while (runningTaskCount.get() > maxTaskCount) {
            try {
                Thread.sleep(WAIT_TIME_IN_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            fLog.debug("Concurrent reads: {}", runningTaskCount.get());
        }
    }

    @Override
    protected void processMessage(ModelSyncInfo syncIfno) {
        try {
            fLog.debug("Received message for ci {}", syncIfno.getCiSysId());
            fromInstanceAsync(syncIfno);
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
