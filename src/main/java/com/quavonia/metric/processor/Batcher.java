/*
 * Collects CIs (configuration items) that have buffered metric data and sends their values,
 * anomalies and changes to the instance in batches. A timer runs addCis, which enqueues one
 * partition of the buffer's CIs per tick onto the CI queue. The consumer loop (processMessage,
 * handleNoIncomingMessage) dequeues CIs into the pending set fBatchCis. When the batch size or the
 * batch delay is reached, the set is copied and sendMetrics runs on the executor. sendMetrics
 * reads each CI's data since its last sent time, groups it per resource and posts it through the
 * REST client. fInProgressCis and fRunningCount are shared between the consumer thread and the
 * send tasks, and configUpdated reschedules the timer.
 */
package com.quavonia.metric.processor;

import com.codahale.metrics.Meter;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.google.common.collect.Maps;
import com.quavonia.metric.Config;
import com.quavonia.metric.PerfMetricRegistry;
import com.quavonia.metric.buffer.CoreBuffer;
import com.quavonia.metric.cache.CiToLastSentTimeCache;
import com.quavonia.metric.cache.MetricSchemaCache;
import com.quavonia.metric.cache.SeriesAnomalyEntry;
import com.quavonia.metric.cache.SeriesChangeEntry;
import com.quavonia.metric.cache.SeriesValueEntry;
import com.quavonia.metric.config.IUpdateListener;
import com.quavonia.metric.queue.MetricQueueProvider;
import com.quavonia.metric.rest.client.IInstanceRestClient;
import com.quavonia.mid.stats.MidPerformanceCollector;
import com.quavonia.mid.stats.MidStepRecorder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.snc.automation_common.mid.extension.api.IExtensionExecutor;
import com.snc.automation_common.mid.extension.api.IMessageSender;
import com.snc.sa.analytics.common.util.MetricsPartitionUtil;
import com.snc.sa.analytics.common.util.TimeUtil;
import com.snc.sa.metric.common.model.SeriesKey;
import com.snc.sa.metric.common.model.write.SubjectMetricBatch;
import com.snc.sa.metric.stats.RateCounter;
import com.snc.sw.log.DiscoLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class Batcher extends BaseMetricConsumer<String> implements IUpdateListener {

    private IInstanceRestClient fInstanceRestClient;
    private Config fConfig;
    private IMessageSender fMsgSender;
    private IExtensionExecutor fExecutor;
    private StopWatch fBatchSendTimer;
    private Timer fTimer;
    private TimerTask fTimerTask;
    /**
     * Advanced by the metric, anomaly and change counts of each SubjectMetricBatch after schema
     * transformation and exposed through the getters; the codahale meters below are marked with
     * raw buffer entry counts instead.
     */
    private RateCounter metricRate = new RateCounter();
    private RateCounter anomalyRate = new RateCounter();
    private RateCounter changeRate = new RateCounter();
    // CIs currently scheduled for batching. This ensures that the same CI is not sent more than once by
    // different threads that each picked it up from the queue.
    private Set<String> fInProgressCis = Sets.newConcurrentHashSet();
    /**
     * Pending CIs for the next send, filled by processMessage and emptied when asyncSendMetrics
     * hands a copy to a send task.
     */
    private Set<String> fBatchCis = Sets.newHashSet();
    /**
     * Number of send tasks started but not yet finished; checkPendingStatus polls it to limit
     * concurrency and to drain at shutdown.
     */
    private AtomicInteger fRunningCount = new AtomicInteger();
    /**
     * Both fed by addCis and read by this consumer, so CIs travel from the buffer back to this
     * class through the queue.
     */
    private MetricQueueProvider<String> fCiQueue;
    private CoreBuffer fCoreBuffer;
    /**
     * Per CI, the end of the time window most recently sent, so the next read starts after it.
     */
    private CiToLastSentTimeCache fCiToLastSentTimeCache;
    /**
     * Times how long addCis takes to filter the buffer's CIs into the current partition.
     */
    private final com.codahale.metrics.Timer fConsistentHashTimer = PerfMetricRegistry.get().timer(PerfMetricRegistry.name(getClass(),
            "hashCalc"));
    private final Meter fMetricRate = PerfMetricRegistry.get().meter(PerfMetricRegistry.name(getClass(),
            "metricRate"));
    private final Meter fAnomalyRate = PerfMetricRegistry.get().meter(PerfMetricRegistry.name(getClass(),
            "anomalyRate"));
    private final Meter fChangeRate = PerfMetricRegistry.get().meter(PerfMetricRegistry.name(getClass(),
            "changeRate"));
    private MetricSchemaCache fMetricSchemaCache;
    /**
     * Full cycle length; each of the fBatchCount partitions gets an equal slice of it as the timer
     * period.
     */
    private int fBatcherScheduleTimeInMs;
    /**
     * Effective partition count derived from fOriginalBatchCount in setScheduledJob; fBatchIndex
     * is the partition the next addCis run enqueues.
     */
    private int fBatchCount;
    private int fOriginalBatchCount;
    private int fBatchIndex;
    private MidPerformanceCollector fPerfCollector;
    private DiscoLog fDiscoLog;



    public Batcher(Config config, IMessageSender msgSender, MetricQueueProvider<String> anomalousCiQueue,
                   MetricQueueProvider<String> ciQueue, IInstanceRestClient instanceRestClient, IExtensionExecutor executor,
                   CoreBuffer buffer, MetricSchemaCache metricSchemaCache,CiToLastSentTimeCache ciToLastSentTimeCache) {
        super(config, msgSender, anomalousCiQueue);

        fConfig = config;
        fConfig.register(this);
        fMsgSender = msgSender;
        fExecutor = executor;
        fInstanceRestClient = instanceRestClient;
        fCiQueue = ciQueue;
        fCoreBuffer = buffer;
        fMetricSchemaCache = metricSchemaCache;
        fCiQueue.addConsumer(getClass().getSimpleName());

        //Cache storing the last sent time of metrics per CI
        fCiToLastSentTimeCache = ciToLastSentTimeCache;

        // start the batch send timer
        fBatchSendTimer = new StopWatch();
        fBatchSendTimer.start();

        fTimer = new Timer("Ci Batcher", true);
        // Both values must be set before setScheduledJob, which divides by them to get the
        // partition count and the timer period. Defaults are 30000 ms and 10 partitions.
        fBatcherScheduleTimeInMs = fConfig.valueAsInteger("batcher_schedule_time_millis", 30000);
        fOriginalBatchCount = fConfig.valueAsInteger("batch_count", 10);
        setScheduledJob("MetricSender", this::addCis);
        fDiscoLog = DiscoLog.getLogger(getClass());
        fPerfCollector = new MidPerformanceCollector("Metric Batcher", new MidStepRecorder(), fDiscoLog, 300, 300);
    }

    @Override
    public void processMessage(String msg) {
        /**
         * now we have a msg, we should add this ci to the list of batched CIs,
         * unless the received msg is same as previously received msg in rare
         * cases where same message is processed twice
         */
        try {
            // A CI already pending or inside a running send task is not added again, but the send
            // criteria are still checked for this message.
            if (!fInProgressCis.contains(msg)) {
                fInProgressCis.add(msg);
                fBatchCis.add(msg);
            }

            sendMetricsWithMaxBatchOrTimeout();

        } catch (Exception ex) {
            fLog.error("Failed to process message [{}]", msg, ex);
        }
    }

    @Override
    protected void handleNoIncomingMessage() {
        try {
            // Peek first so the timeout flush runs only when the queue is empty; the base idle
            // handling runs only if that flush sent nothing.
            if (fCiQueue.peek(fConsumerName) != null) {
                String msg = fCiQueue.dequeue(fConsumerName);
                if (msg != null ) {
                    processMessage(msg);
                }
            } else {
                if (!sendMetricsWithMaxBatchOrTimeout()) {
                    super.handleNoIncomingMessage();
                }
            }
        } catch (Exception ex) {
            fLog.error("Failed to process messages to be batched at regular intervals", ex);
        }

    }

    @Override
    protected void handleShutdown() {
        // Stop the timer first so no new CIs are enqueued. Then send what is pending on this
        // thread with zero retries and wait for every async send to finish before the collector
        // shuts down.
        if (fTimer != null) {
            fTimer.cancel();
            fTimer.purge();
        }
        sendMetrics(fBatchCis, 0);
        checkPendingStatus(0);
        if (fPerfCollector != null) {
            fPerfCollector.shutdown();
        }
        super.handleShutdown();

    }

    /*
     * return true if the metrics have been sent.
     */
    private boolean sendMetricsWithMaxBatchOrTimeout()
    {
        boolean metricsSent = false;
        // if either the batch size has been reached or the time criteria for a batch as per config is reached
        if (fBatchCis.size() >= fConfig.getBatcherConfig().getBatchSize() || (fBatchCis.size() > 0 && fBatchSendTimer.getTime() > fConfig.getBatcherConfig().getBatchDelayTimeInMs())) {
            asyncSendMetrics(fConfig.getBatcherConfig().getMaxRetryCount());
            // start the timer now for the next cycle of rates.
            fBatchSendTimer.reset();
            fBatchSendTimer.start();
            metricsSent = true;
        }
        return metricsSent;
    }

    private void asyncSendMetrics(int retryCnt) {
        // Waits while more than max-1 tasks run, so with max 4 this blocks at 4 running and the
        // new task makes at most 4.
        checkPendingStatus(fConfig.getBatcherConfig().getMaxPendingTasks() - 1);
        //Deep copy it as it might gets updated before call back is fired.
        final Set<String> batchCis = new HashSet<>(fBatchCis);
        fBatchCis.clear();
        fRunningCount.incrementAndGet();
        // exceptionally turns a failure into null, so thenAccept runs in both cases and the
        // running count is always decremented.
        CompletableFuture.supplyAsync(() -> sendMetrics(batchCis, retryCnt), fExecutor).exceptionally(error -> {
            fLog.error("Unexpected error on sending metric data");
            fMsgSender.sendErrorMessage("Unexpected error on sending metric data to instance");
            return null;
        }).thenAccept(status -> fRunningCount.decrementAndGet());
    }

    private void checkPendingStatus(int maxTaskCount) {
        // wait until no more than maxTaskCount send tasks are running
        while (fRunningCount.get() > maxTaskCount) {
            try {
                Thread.sleep(WAIT_TIME_IN_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            fLog.debug("Outstanding futures {}", fRunningCount.get());
        }
    }

    /**
     * Returns true when no exception escaped, including when no CI had anything to send. CIs are
     * always released from fInProgressCis at the end.
     */
    private boolean sendMetrics(Set<String> batchCis, int retryCnt) {

        MidStepRecorder.get().setTopic("Batcher: sendMetrics");
        boolean status = false;
        List<SubjectMetricBatch> msgs = Lists.newArrayList();

        //Time up to which data was prepared for each CI.
        Map<String, Long> lastMetricTimeMap = Maps.newHashMap();

        try {
            MidStepRecorder.get().startStep("10. preparing data");
            // The read window never starts earlier than now minus the offset, so late-arriving
            // data is still picked up. Example: at 10:00 with a 5-minute offset the floor is
            // 09:55. A remembered time of 09:58 is used as is, but 09:50 is raised to 09:55.
            long earliestTime = TimeUtil.subtractDuration(TimeUtil.getCurrentTime(), fConfig.getBatcherConfig().getOffsetDurationInMs());

            //apply the offset based on the config parameter so that we always look for the data which is OFFSET_DURATION older than
            // current time. This is needed because there might be a delayed arrival we need to account.
            fLog.debug("Preparing data to be sent for cis: [{}]", batchCis);
            for (String ci : batchCis) {

                long lastSentTime = earliestTime;
                if (fCiToLastSentTimeCache.containsKey(ci)) {
                    long rememberedSentTime = fCiToLastSentTimeCache.get(ci);
                    if (rememberedSentTime > earliestTime) {
                        lastSentTime = rememberedSentTime;
                    }
                }

                //find max Time u can go
                long maxUpdateTime = TimeUtil.subtractDuration(TimeUtil.getCurrentTime(),fConfig.getBatcherConfig().getMsgDelayTimeInMs());

                // Both bounds are shifted by one so the window starts just after lastSentTime,
                // which is the previous send's maxUpdateTime, and that timestamp is not read
                // twice.
                List<SeriesValueEntry> metricValues = fCoreBuffer.readSeriesValues(ci, lastSentTime + 1,
                        maxUpdateTime + 1);
                List<SeriesAnomalyEntry> anomalyInfos = fCoreBuffer.readSeriesAnomalyInfos(ci, lastSentTime + 1,
                        maxUpdateTime + 1);
                List<SeriesChangeEntry> changeInfos = fCoreBuffer.readSeriesChangeInfos(ci, lastSentTime + 1,
                        maxUpdateTime + 1);
                /*
                 * If we don't have change, anomaly or metric information, check to see if the buffer has any data for this CI
                 * since the earliest time.  If not, remove the CI from the buffer, so that CIs with nothing to send don't stay in memory.
                 */
                if ( metricValues.size() <= 0 && anomalyInfos.size() <= 0 && changeInfos.size() <= 0 ) {
                    boolean dataExists = fCoreBuffer.hasData(ci,earliestTime, TimeUtil.getCurrentTime());
                    if ( ! dataExists ) {
                        fLog.debug("Removing CI from buffer: {} no data received since {}", ci, earliestTime);
                        fCoreBuffer.removeCi(ci);
                    }
                    continue;
                }

                fMetricRate.mark(metricValues.size());
                fAnomalyRate.mark(anomalyInfos.size());
                fChangeRate.mark(changeInfos.size());

                List<SubjectMetricBatch> subjectBatches = prepareMetricBatch(ci, metricValues, anomalyInfos, changeInfos, lastSentTime);
                //Add list of metric while preparing the payload for instance.
                lastMetricTimeMap.put(ci, maxUpdateTime);

                if ( subjectBatches.size() == 0) {
                    fLog.error("Failed to generate metric/anomaly data for ci id {}", ci);
                    continue;
                }

                for (SubjectMetricBatch smBatch: subjectBatches) {
                    metricRate.addOccurrences(smBatch.getMetricCount());
                    anomalyRate.addOccurrences(smBatch.getAnomalyCount());
                    changeRate.addOccurrences(smBatch.getChangeCount());
                    msgs.add(smBatch);
                }
            }

            // Last sent times are written only after sendMetrics returns without throwing. After a
            // failure the same window is read again on the next batch.
            if ( msgs.size() > 0 ) {
                MidStepRecorder.get().startStep("20. sending data to instance");
                fInstanceRestClient.sendMetrics(msgs, retryCnt, fConfig.getBatcherConfig().getMaxRequestTimeoutInMs());
                //Once the data has been sent to the instance, update the last sent time of each CI
                // for the next set of metric messages
                for (String ci : batchCis) {
                    if (lastMetricTimeMap.containsKey(ci)) {
                        MidStepRecorder.get().startStep("30. update map with last sent time");
                        fCiToLastSentTimeCache.put(ci, lastMetricTimeMap.get(ci));
                        fLog.debug("Updating map for ci {} with last sent time {}", ci, lastMetricTimeMap.get(ci));
                    }
                }
            }
            status = true;
        } catch (Exception ex) {
            fLog.error("Failed to send metric data", ex);
        } finally {
            // Released even on failure so later queue deliveries of these CIs can be batched
            // again.
            fInProgressCis.removeAll(batchCis);
        }

        fPerfCollector.logStatistics();
        return status;
    }

    /**
     * Create a list of batch payloads for the instance
     */
    private List<SubjectMetricBatch> prepareMetricBatch(String ci, List<SeriesValueEntry> metricValueEntries,
                                                        List<SeriesAnomalyEntry> metricAnomalyEntries,
                                                        List<SeriesChangeEntry> metricChangeEntries,
                                                        long lastSentTime
    ) {
        // Entries are grouped by their resource id when it is not nil, otherwise by the CI id, and
        // every batch keeps the CI as its last constructor argument. Example: for CI "a", entries
        // with no resource id and with resource "r1" produce two batches keyed "a" and "r1".
        // Timestamps are truncated to the minute, in seconds.
        Map<String, SubjectMetricBatch> idToBatchMap = Maps.newHashMap();
        metricValueEntries.forEach(entry -> {
            String lookupId = ci;
            String externalId = entry.getResourceId();
            if ( StringUtil.notNil(externalId)) {
                lookupId = externalId;
            }
            SubjectMetricBatch b = idToBatchMap.get(lookupId);
            if (b == null) {
                b = new SubjectMetricBatch(lookupId, null, null, ci);
                idToBatchMap.put(lookupId, b);
            }
            b.addUnMappedMetricValue(TimeUtil.truncatedToMinuteInSeconds(entry.getSourceTimestamp()), entry.getMetricTypeId(), entry.getValue());
        });

        metricAnomalyEntries.forEach(entry -> {
            String lookupId = ci;
            String externalId = entry.getResourceId();
            if ( StringUtil.notNil(externalId)) {
                lookupId = externalId;
            }
            SubjectMetricBatch b = idToBatchMap.get(lookupId);
            if (b == null) {
                b = new SubjectMetricBatch(lookupId, null, null, ci);
                idToBatchMap.put(lookupId, b);
            }
            b.addUnMappedAnomalyScore(TimeUtil.truncatedToMinuteInSeconds(entry.getSourceTimestamp()), entry.getMetricTypeId(), entry.getAnomalyInfo());
        });

        metricChangeEntries.forEach(entry -> {
            String lookupId = ci;
            String externalId = entry.getResourceId();
            if ( StringUtil.notNil(externalId)) {
                lookupId = externalId;
            }
            SubjectMetricBatch b = idToBatchMap.get(lookupId);
            if (b == null) {
                b = new SubjectMetricBatch(lookupId, null, null, ci);
                idToBatchMap.put(lookupId, b);
            }
            b.addUnMappedChangeInfo(TimeUtil.truncatedToMinuteInSeconds(entry.getSourceTimestamp()), entry.getMetricTypeId(), entry.getChangeInfo());
        });

        // The schema cache is applied to the grouped batches before they are copied into the
        // returned list.
        fMetricSchemaCache.transformMetricData(idToBatchMap.values());
        List<SubjectMetricBatch> returnVal = new ArrayList<>();
        returnVal.addAll(idToBatchMap.values());
        return returnVal;

    }


    /**
     * Each run enqueues one partition and then advances the index, wrapping to 0. Example: 10
     * partitions over 30000 ms means a run every 3000 ms, with every CI enqueued once per 30 s.
     */
    private void addCis() {
        fLog.debug("Adding CIs to the queue for index {}", fBatchIndex);
        // get the CIs of the current partition from the buffer and post them to the queue

        try(com.codahale.metrics.Timer.Context context = fConsistentHashTimer.time()) {
            List<String> matchingCis = fCoreBuffer.getMetricCis().stream().filter(ci ->
                    MetricsPartitionUtil.withinRange(ci, fBatchCount, fBatchIndex)).collect(Collectors.toList());

            matchingCis.forEach(msg -> fCiQueue.enqueue(msg));
            // The total in this log comes from a second call to getMetricCis, so it can differ
            // from the set that was filtered.
            fLog.debug("Added {} cis out of overall {} cis with batch index {}", matchingCis.size(), fCoreBuffer.getMetricCis().size(),
                    fBatchIndex);
        }
        if (++fBatchIndex >= fBatchCount) {
            fBatchIndex = 0;
        }
    }

    /**
     * The Timer thread is reused; only the previous task is cancelled. Exceptions from the job are
     * caught so a failing run does not cancel the timer.
     */
    private void setScheduledJob(String name, Runnable runnable) {
        if (fTimerTask != null) {
            fLog.info("Canceling previous running task");
            fTimerTask.cancel();
        }
        fTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    fLog.error("error performing task: {}", name, e);
                }
            }
        };
        // Keeps the configured count when it divides 420, otherwise adds one. For example 10 stays
        // 10, while 8 leaves remainder 4 and becomes 9.
        fBatchCount = 420 % fOriginalBatchCount == 0 ? fOriginalBatchCount : fOriginalBatchCount + 1;

        if (fBatchCount != fOriginalBatchCount) {
            fLog.info("Internally switched batch count to {} from {} for uniform distribution of load",
                    fBatchCount, fOriginalBatchCount);
        }
        // Integer division, so 30000 ms over 9 partitions gives 3333 ms, used as both the initial
        // delay and the period. Timer rejects a non-positive period or a cancelled timer, and that
        // error is logged here.
        long interval = fBatcherScheduleTimeInMs / fBatchCount;
        // Restart from partition 0 because the partition count may have changed.
        fBatchIndex = 0;
        try {
            fTimer.scheduleAtFixedRate(fTimerTask, interval, interval);
            fLog.info("Task scheduled: {}, delay: {}, period: {}", name, interval, interval);
        }
        catch (Exception e) {
            fLog.error("Task failed to schedule: {}, delay: {}, period: {}", name, interval, interval, e);
        }
    }

    @Override
    public void configUpdated(Set<SeriesKey> updatedKeys) {
        boolean batcherConfigUpdated = false;
        int metricLagTimeInMs = fConfig.valueAsInteger("batcher_schedule_time_millis");
        if ( fBatcherScheduleTimeInMs != metricLagTimeInMs) {
            fLog.info("Batcher schedule time changed. Previous: {} New: {}", fBatcherScheduleTimeInMs, metricLagTimeInMs);
            fBatcherScheduleTimeInMs = metricLagTimeInMs;
            batcherConfigUpdated = true;
        }

        int batchCount = fConfig.valueAsInteger("batch_count");
        if (fOriginalBatchCount != batchCount) {
            fLog.info("Number of sub batches in a cycle changed. Previous:{} New:{}", fOriginalBatchCount,batchCount);
            fOriginalBatchCount = batchCount;
            batcherConfigUpdated = true;
        }

        if ( batcherConfigUpdated ) {
            setScheduledJob("MetricSender", this::addCis);
        }

    }

    public RateCounter getMetricRate() { return metricRate; }

    public RateCounter getAnomalyRate() {
        return anomalyRate;
    }

    public RateCounter getChangeRate() {
        return changeRate;
    }
}
