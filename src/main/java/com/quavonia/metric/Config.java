/*
 * Holds the metric extension's settings in two layers: typed sub-config objects whose fields start
 * from built-in defaults and are overwritten from extension parameters, and a replaceable
 * MetricConfig from which named settings are looked up as strings and parsed on demand. Callers
 * build a Config, optionally from ExtensionContextData, then read sub-configs through their
 * getters or read settings through the valueAs methods. Components register an IUpdateListener.
 * Each accepted MetricConfig replacement notifies the listeners with the series keys whose
 * per-series filter settings changed, unless nothing relevant changed. Sub-config setters parse
 * strings and, on a bad number, log the error and keep the prior value.
 */
package com.quavonia.metric;

import com.glide.util.StringUtil;
import com.google.common.collect.Sets;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.config.IUpdateListener;
import com.quavonia.mid.extension.ExtensionContextData;
import com.google.common.collect.Lists;
import com.snc.automation_common.mid.extension.api.InvalidExtensionParameterException;
import com.snc.clotho.itom.metric.processor.AnomalyScoreSettings;
import com.snc.sa.metric.common.model.SeriesKey;
import com.snc.sa.metric.config.MetricConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper for all the config variables used in various places.
 */
public class Config {
    /**
     * Shared by the outer class and by all the nested static sub-config classes, which log their
     * parse failures through it.
     */
    private final static AnalyticsLog fLog = AnalyticsLog.getLogger(Config.class);

    /**
     * Each sub-config is created once in the no-arg constructor and never reassigned. References
     * handed out by the getters therefore stay valid across later updateConfig calls, which change
     * these objects in place.
     */
    private TimeSeriesSyncerConfig fTimeSeriesSyncerConfig;
    private AnomalyConfig fAnomalyConfig;
    private BatcherConfig fBatcherConfig;
    private CacheConfig fCacheConfig;
    private QueueConfig fQueueConfig;
    private RestListenerConfig fRestListenerConfig;


    /**
     * Notified by updateConfig(MetricConfig) in registration order. register adds without checking
     * for duplicates, so a listener added twice is called twice per update.
     */
    private List<IUpdateListener> fListeners;
    /**
     * Source for the valueAs lookups and for the filter map compared on update. It starts as an
     * empty-constructed MetricConfig and is only replaced by a non-null config that reports itself
     * valid.
     */
    private MetricConfig fConfig;

    /**
     * Sets every sub-config to its built-in field defaults; no extension parameters are applied
     * until updateConfig(ExtensionContextData) runs.
     */
    public Config() {
        fTimeSeriesSyncerConfig = new TimeSeriesSyncerConfig();
        fAnomalyConfig = new AnomalyConfig();
        fBatcherConfig = new BatcherConfig();
        fCacheConfig = new CacheConfig();
        fQueueConfig = new QueueConfig();
        fRestListenerConfig = new RestListenerConfig();
        fListeners = Lists.newArrayList();
        fConfig = new MetricConfig();
    }

    /**
     * Chains to the no-arg constructor first so the sub-configs exist before parameters are
     * written into them. A thrown InvalidExtensionParameterException aborts construction.
     */
    public Config(ExtensionContextData contextData) throws InvalidExtensionParameterException {
        this();
        updateConfig(contextData);
    }

    /**
     * Applies the extension parameters to all the sub configs.
     */
    public void updateConfig(ExtensionContextData contextData) throws InvalidExtensionParameterException {
        //we need to update all the config values in the sub wrapper objects
        fAnomalyConfig.updateConfig(contextData);
        // Each sub-config reads only its own parameter keys, so the order among them does not
        // change the results. An exception from one call stops the sequence, though, and leaves
        // the later sub-configs at their previous values.
        fTimeSeriesSyncerConfig.updateConfig(contextData);
        fBatcherConfig.updateConfig(contextData);
        fQueueConfig.updateConfig(contextData);
        fCacheConfig.updateConfig(contextData);
        fRestListenerConfig.updateConfig(contextData);
    }


    /**
     * Replaces the metric config and notifies the listeners of the modified series keys.
     */
    public void updateConfig(MetricConfig config) {
        //make sure config is not null and is valid
        if(config == null || !config.isValid()) {
            // An invalid update is dropped: fConfig keeps its current value and no listener is
            // notified.
            fLog.error("Received config update is null or invalid");
            return;
        }

        // The old config is captured before the swap so its defaults, globals and filter map can
        // be compared with the new ones.
        MetricConfig oldConfig=fConfig;
        fConfig = config;
        // Starts empty. If defaults or globals changed, or there was no old config, it stays empty
        // and is passed to the listeners as is, so an empty set here signals a broad change rather
        // than no change.
        Set<SeriesKey> modifiedSeriesKeys = Sets.newHashSet();
        // Per-series diffing is done only when defaults and globals are both equal; otherwise the
        // whole update is treated as changed.
        if (oldConfig != null && (fConfig.getDefaults().equals(oldConfig.getDefaults()) && fConfig.getGlobals().equals(oldConfig.getGlobals()))) {
            Map<SeriesKey, Map<String, String>> oldCustomFilters = oldConfig.getFilterMap();
            Map<SeriesKey, Map<String, String>> currentCustomFilters = fConfig.getFilterMap();
            modifiedSeriesKeys =  getModified(oldCustomFilters, currentCustomFilters);
            // With shared settings unchanged and no per-series filter differing, the listeners are
            // skipped, although fConfig has already been replaced.
            if (modifiedSeriesKeys.isEmpty()) {
                return;
            }
        }
        // Listeners run synchronously on the caller's thread; an exception from one stops
        // notification of the rest.
        for(IUpdateListener listener : fListeners) {
            listener.configUpdated(modifiedSeriesKeys);
        }
    }

    /**
     * Only appends to the list; a listener registered after an update is not told of earlier
     * changes.
     */
    public void register(IUpdateListener listener) {
        fListeners.add(listener);
    }

    /**
     * Collects every series key that appears in only one map, or whose setting maps are unequal by
     * Map.equals. Example: old {A={x=1}, B={y=2}} and new {A={x=1}, B={y=3}, C={z=4}} give {B, C};
     * A is equal in both and is left out. The two loops together cover removed, added and changed
     * keys.
     */
    public Set<SeriesKey> getModified(Map<SeriesKey, Map<String, String>> oldCustomisedFilters, Map<SeriesKey, Map<String, String>> newCustomisedFilters){
        Set<SeriesKey> modifiedSet = Sets.newHashSet();
        for(SeriesKey metricKey : oldCustomisedFilters.keySet()) {
            Map<String, String> newCustomisedFilterValue = newCustomisedFilters.get(metricKey);
            // Equal entries fall through the empty branch. A key absent from the new map yields
            // null here and is counted as modified.
            if(newCustomisedFilterValue != null && oldCustomisedFilters.get(metricKey).equals(newCustomisedFilterValue)){
            } else {
                modifiedSet.add(metricKey);
            }
        }

        // The second pass catches keys that exist only in the new map. Keys found in both maps are
        // checked again, but the set ignores the duplicate.
        for(SeriesKey metricKey : newCustomisedFilters.keySet()) {
            Map<String, String> oldCustomisedFilterValue = oldCustomisedFilters.get(metricKey);
            if(oldCustomisedFilterValue != null &&  newCustomisedFilters.get(metricKey).equals(oldCustomisedFilterValue)){
            } else {
                modifiedSet.add(metricKey);
            }
        }
        return modifiedSet;
    }

    /**
     * No default here: an unknown name throws IllegalArgumentException from getValue, and an
     * unparsable value throws NumberFormatException.
     */
    public double valueAsDouble(String name) {
        return Double.parseDouble(getValue(name));
    }

    /**
     * Throws for an unknown name or for a non-integer value such as "4.0".
     */
    public int valueAsInteger(String name) {
        return Integer.parseInt(getValue(name));
    }

    /**
     * Catching IllegalArgumentException covers both an unknown name and, because
     * NumberFormatException extends it, an unparsable number. Example: with defaultVal 10, a
     * stored value "abc" or a missing name both return 10.
     */
    public int valueAsInteger(String name, int defaultVal) {
        try {
            return Integer.parseInt(getValue(name));
        } catch (IllegalArgumentException ex) {
            return defaultVal;
        }
    }

    /**
     * Boolean.parseBoolean never throws and returns true only for "true" ignoring case, so any
     * other stored text reads as false.
     */
    public boolean valueAsBoolean(String name) {
        return Boolean.parseBoolean(getValue(name));
    }

    /**
     * The default is returned only when the name is unknown. A present but non-boolean value such
     * as "yes" gives false, not defaultVal.
     */
    public boolean valueAsBoolean(String name, boolean defaultVal) {
        try {
            return Boolean.parseBoolean(getValue(name));
        } catch (IllegalArgumentException ex) {
            return defaultVal;
        }
    }
    /**
     * Returns the raw string from the same globals-then-defaults lookup, with no parsing.
     */
    public String valueAsString(String name) {
        return getValue(name);
    }

    /**
     * The series-scoped variants let a filter value for metricKey win over globals and defaults.
     * Like the unscoped forms, they throw on an unknown name or an unparsable value.
     */
    public double valueAsDouble(String name, SeriesKey metricKey) {
        return Double.parseDouble(getValue(name, metricKey));
    }

    public int valueAsInteger(String name, SeriesKey metricKey) {
        return Integer.parseInt(getValue(name, metricKey));
    }

    public boolean valueAsBoolean(String name, SeriesKey metricKey) {
        return Boolean.parseBoolean(getValue(name, metricKey));
    }

    public String valueAsString(String name, SeriesKey metricKey) {
        return getValue(name, metricKey);
    }

    /**
     * Globals are checked before defaults, so a name present in both resolves to the global
     * string. Default entries are objects whose getValue supplies the string.
     */
    private String getValue(String name) {
        if(fConfig.getGlobals().containsKey(name)){
            return fConfig.getGlobals().get(name);
        } else if(fConfig.getDefaults().containsKey(name)) {
            return fConfig.getDefaults().get(name).getValue();
        } else {
            // Thrown as IllegalArgumentException so the defaulting valueAs overloads can catch it.
            throw new IllegalArgumentException(String.format("Queried for invalid setting %s", name));
        }
    }

    /**
     * Resolution order is per-series filter, then globals, then defaults. Example: with filter map
     * {K={threshold=5}} and globals {threshold=3}, name threshold with K gives "5", and with any
     * other key gives "3".
     */
    private String getValue(String name, SeriesKey metricKey) {
        Map<String, String> settingMap = fConfig.getFilterMap().get(metricKey);
        // Falls back whenever this series key has no filter entry, an empty one, or one lacking
        // this name; the isEmpty test is already implied by containsKey.
        if(settingMap == null || settingMap.isEmpty() || !settingMap.containsKey(name)) {
            return getValue(name);
        } else {
            return settingMap.get(name);
        }
    }

    /**
     * Returns the live object, whose fields change whenever updateConfig(ExtensionContextData)
     * runs again.
     */
    public TimeSeriesSyncerConfig getTimeSeriesSyncerConfig() {
        return fTimeSeriesSyncerConfig;
    }

    /**
     * Concurrency, retry and queue limits for time-series syncing; each field holds its default
     * until a matching extension parameter parses.
     */
    public static final class TimeSeriesSyncerConfig {
        private int fMaxRetryCount = 2;
        private int fMaxConcurrentReads = 4;
        private int fMaxConcurrentWrites = 2;
        private int fTimeSeriesMaxReadQueueSize = 100000;
        private int fTimeSeriesMaxWriteQueueSize = 10;

        public int getMaxRetryCount() {
            return fMaxRetryCount;
        }

        /**
         * Like every setter in these sub-configs, it takes the raw parameter string. A value
         * Integer.parseInt rejects, such as "2.5" or " 3", is logged and fMaxRetryCount keeps its
         * prior value. No range check is made, so "0" or "-1" is stored as given.
         */
        public void setMaxRetryCount(String maxRetryCount) {
            try {
                fMaxRetryCount = Integer.parseInt(maxRetryCount);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid maxRetryCount: %s ", maxRetryCount), ex);
            }

        }

        public int getMaxConcurrentReads() {
            return fMaxConcurrentReads;
        }

        public void setMaxConcurrentReads(String maxConcurrentReads) {
            try {
                fMaxConcurrentReads = Integer.parseInt(maxConcurrentReads);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid maxConcurrentReads count: %s ", maxConcurrentReads), ex);
            }

        }

        public int getMaxConcurrentWrites() {
            return fMaxConcurrentWrites;
        }

        public void setMaxConcurrentWrites(String maxConcurrentWrites) {
            try {
                fMaxConcurrentWrites = Integer.parseInt(maxConcurrentWrites);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid maxConcurrentWrites count: %s ", maxConcurrentWrites), ex);
            }

        }

        public int getTimeSeriesMaxReadQueueSize() {
            return fTimeSeriesMaxReadQueueSize;
        }

        public void setTimeSeriesMaxReadQueueSize(String timeSeriesMaxReadQueueSize) {
            try {
                fTimeSeriesMaxReadQueueSize = Integer.parseInt(timeSeriesMaxReadQueueSize);
            } catch (NumberFormatException ex) {
                fLog.error("invalid timeSeriesMaxReadQueueSize: {} ", timeSeriesMaxReadQueueSize, ex);
            }
        }

        public int getTimeSeriesMaxWriteQueueSize() {
            return fTimeSeriesMaxWriteQueueSize;
        }

        public void setTimeSeriesMaxWriteQueueSize(String timeSeriesMaxWriteQueueSize) {
            try {
                fTimeSeriesMaxWriteQueueSize = Integer.parseInt(timeSeriesMaxWriteQueueSize);
            } catch (NumberFormatException ex) {
                fLog.error("invalid timeSeriesMaxWriteQueueSize: {} ", timeSeriesMaxWriteQueueSize, ex);
            }
        }
        /**
         * Applies only the keys whose values StringUtil.notNil accepts. Missing keys leave the
         * current value, so repeated calls with partial parameters keep the earlier settings.
         */
        public void updateConfig(ExtensionContextData contextData) throws InvalidExtensionParameterException {
            if (StringUtil.notNil(contextData.getData("time_series_syncer_max_retry_count"))) {
                setMaxRetryCount(contextData.getData("time_series_syncer_max_retry_count"));
            }
            if (StringUtil.notNil(contextData.getData("time_series_syncer_max_concurrent_reads"))) {
                setMaxConcurrentReads(contextData.getData("time_series_syncer_max_concurrent_reads"));
            }
            if (StringUtil.notNil(contextData.getData("time_series_syncer_max_concurrent_writes"))) {
                setMaxConcurrentWrites(contextData.getData("time_series_syncer_max_concurrent_writes"));
            }
            if (StringUtil.notNil(contextData.getData("time_series_syncer_max_read_queue_size"))) {
                setTimeSeriesMaxReadQueueSize(contextData.getData("time_series_syncer_max_read_queue_size"));
            }
            if (StringUtil.notNil(contextData.getData("time_series_syncer_max_write_queue_size"))) {
                setTimeSeriesMaxWriteQueueSize(contextData.getData("time_series_syncer_max_write_queue_size"));
            }
        }

    }

    public AnomalyConfig getAnomalyConfig() {
        return fAnomalyConfig;
    }

    public static final class AnomalyConfig {
        /**
         * Built once from the builder's defaults; updateConfig never changes it.
         */
        private AnomalyScoreSettings fAnomalyScoreSettings = new AnomalyScoreSettings.Builder().build();
        /**
         * 600 seconds is ten minutes.
         */
        private int fTrainingIntervalSeconds = 600;
        private int fTrainingDataMaxDays = 29;
        private int fLearnerIntervalDays = 2;
        /**
         * Parsed with Double.parseDouble, so values such as "3.5" are accepted for this setting,
         * unlike the integer settings.
         */
        private double fAnomalyScoreMinThreshold = 4.0D;

        public AnomalyScoreSettings getAnomalyScoreSettings() {
            return fAnomalyScoreSettings;
        }

        public int getTrainingIntervalSeconds() {
            return fTrainingIntervalSeconds;
        }

        public void setTrainingIntervalSeconds(String trainingIntervalSeconds) {
            try {
                fTrainingIntervalSeconds = Integer.parseInt(trainingIntervalSeconds);
            } catch (NumberFormatException ex) {
                fLog.error("invalid trainingIntervalSeconds: {} ", trainingIntervalSeconds, ex);
            }
        }

        public int getTrainingDataMaxDays() {
            return fTrainingDataMaxDays;
        }

        public void setTrainingDataMaxDays(String trainingDataMaxDays) {
            try {
                fTrainingDataMaxDays = Integer.parseInt(trainingDataMaxDays);
            } catch (NumberFormatException ex) {
                fLog.error("invalid trainingDataMaxDays: {} ", trainingDataMaxDays, ex);
            }
        }

        public double getAnomalyScoreMinThreshold() {
            return fAnomalyScoreMinThreshold;
        }

        public void setAnomalyScoreMinThreshold(String anomalyScoreMinThreshold) {
            try {
                fAnomalyScoreMinThreshold = Double.parseDouble(anomalyScoreMinThreshold);
            } catch (NumberFormatException ex) {
                fLog.error("invalid anomalyScoreMinThreshold: {} ", anomalyScoreMinThreshold, ex);
            }
        }

        public int getLearnerIntervalDays() {
            return fLearnerIntervalDays;
        }

        public void setLearnerIntervalDays(String learnerIntervalDays) {
            try {
                fLearnerIntervalDays = Integer.parseInt(learnerIntervalDays);
            } catch (NumberFormatException ex) {
                fLog.error("invalid learnerIntervalDays: {} ", learnerIntervalDays, ex);
            }
        }

        /**
         * Same rule as the other sub-configs: only keys passing StringUtil.notNil are applied, and
         * a bad number keeps the previous value through the setters.
         */
        public void updateConfig(ExtensionContextData contextData) throws InvalidExtensionParameterException {
            if (StringUtil.notNil(contextData.getData("training_interval_seconds"))) {
                setTrainingIntervalSeconds(contextData.getData("training_interval_seconds"));
            }
            if (StringUtil.notNil(contextData.getData("training_data_max_days"))) {
                setTrainingDataMaxDays(contextData.getData("training_data_max_days"));
            }
            if (StringUtil.notNil(contextData.getData("anomaly_score_min_threshold"))) {
                setAnomalyScoreMinThreshold(contextData.getData("anomaly_score_min_threshold"));
            }
            if (StringUtil.notNil(contextData.getData("learner_interval_days"))) {
                setLearnerIntervalDays(contextData.getData("learner_interval_days"));
            }
        }


    }

    public BatcherConfig getBatcherConfig() {
        return fBatcherConfig;
    }

    /**
     * Defaults are in milliseconds: 30000 ms is a 30-second batch delay, 1000 ms is the
     * per-message delay, 1800000 ms is a 30-minute offset and 300000 ms is a 5-minute request
     * timeout.
     */
    public static final class BatcherConfig {
        private int fBatchSize = 50;
        private int fBatchDelayTimeInMs = 30000;
        private int fMsgDelayTimeInMs = 1000;
        /**
         * Separate from TimeSeriesSyncerConfig's retry count; the two are set from different
         * parameter keys.
         */
        private int fMaxRetryCount = 2;
        private int fMaxPendingTasks = 2;
        private int fOffsetDurationInMs = 1800000;
        private int fMaxRequestTimeoutInMs = 300000;

        public int getBatchSize() {
            return fBatchSize;
        }

        public void setBatchSize(String batchSize) {
            try {
                fBatchSize = Integer.parseInt(batchSize);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid batchSize: %s ", batchSize), ex);
            }

        }

        public int getMaxPendingTasks() {
            return fMaxPendingTasks;
        }

        public void setMaxPendingTasks(String pendingTasks) {
            try {
                fMaxPendingTasks = Integer.parseInt(pendingTasks);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid pendingTasks count: %s ", pendingTasks), ex);
            }

        }

        public int getOffsetDurationInMs() {
            return fOffsetDurationInMs;
        }

        public void setOffsetDurationInMs(String offsetDurationInMs) {
            try {
                fOffsetDurationInMs = Integer.parseInt(offsetDurationInMs);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid offsetDurationInMs: %s ", offsetDurationInMs), ex);
            }

        }

        public int getBatchDelayTimeInMs() {
            return fBatchDelayTimeInMs;
        }

        public void setBatchDelayTimeInMs(String batchDelayTimeInMs) {
            try {
                fBatchDelayTimeInMs = Integer.parseInt(batchDelayTimeInMs);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid batchDelayTimeInMs: %s ", batchDelayTimeInMs), ex);
            }

        }

        public int getMsgDelayTimeInMs() {
            return fMsgDelayTimeInMs;
        }

        public void setMsgDelayTimeInMs(String msgDelayTimeInMs) {
            try {
                fMsgDelayTimeInMs = Integer.parseInt(msgDelayTimeInMs);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid msgDelayTimeInMs: %s ", msgDelayTimeInMs), ex);
            }

        }

        public int getMaxRetryCount() {
            return fMaxRetryCount;
        }

        public void setMaxRetryCount(String maxRetryCount) {
            try {
                fMaxRetryCount = Integer.parseInt(maxRetryCount);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid maxRetryCount: %s ", maxRetryCount), ex);
            }

        }

        public int getMaxRequestTimeoutInMs() {
            return fMaxRequestTimeoutInMs;
        }

        public void setMaxRequestTimeoutInMs(String requestTimeoutInMs) {
            try {
                fMaxRequestTimeoutInMs = Integer.parseInt(requestTimeoutInMs);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid request timeout: %s ", requestTimeoutInMs), ex);
            }

        }


        /**
         * Parameter keys differ from the field names (batcher_max_size sets fBatchSize,
         * batcher_offset_duration sets fOffsetDurationInMs), so check this mapping when renaming
         * either side.
         */
        public void updateConfig(ExtensionContextData contextData) throws InvalidExtensionParameterException {
            if (StringUtil.notNil(contextData.getData("batcher_max_size"))) {
                setBatchSize(contextData.getData("batcher_max_size"));
            }
            if (StringUtil.notNil(contextData.getData("batcher_max_delay_time"))) {
                setBatchDelayTimeInMs(contextData.getData("batcher_max_delay_time"));
            }
            if (StringUtil.notNil(contextData.getData("batcher_max_msg_delay_time"))) {
                setMsgDelayTimeInMs(contextData.getData("batcher_max_msg_delay_time"));
            }
            if (StringUtil.notNil(contextData.getData("batcher_max_retry_count"))) {
                setMaxRetryCount(contextData.getData("batcher_max_retry_count"));
            }
            if (StringUtil.notNil(contextData.getData("batcher_max_pending_tasks"))) {
                setMaxPendingTasks(contextData.getData("batcher_max_pending_tasks"));
            }
            if (StringUtil.notNil(contextData.getData("batcher_offset_duration"))) {
                setOffsetDurationInMs(contextData.getData("batcher_offset_duration"));
            }
            if (StringUtil.notNil(contextData.getData("batcher_max_request_timeout"))) {
                setMaxRequestTimeoutInMs(contextData.getData("batcher_max_request_timeout"));
            }
        }

    }

    public QueueConfig getQueueConfig() {
        return fQueueConfig;
    }

    /**
     * Capacities for three queues, kept as plain ints with no bounds checked.
     */
    public static final class QueueConfig {
        private int fNormalizerQueueSize = 500000;
        private int fCiBatcherQueueSize = 10000;

        private int fAnomalousCiQueueSize = 10000;

        public int getNormalizerQueueSize() {
            return fNormalizerQueueSize;
        }

        public void setNormalizerQueueSize(String queueSize) {
            try {
                fNormalizerQueueSize = Integer.parseInt(queueSize);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid queueSize: %s ", queueSize), ex);
            }
        }

        public int getCiBatcherQueueSize() {
            return fCiBatcherQueueSize;
        }

        public void setAnomalousCiQueueSize(String queueSize) {
            try {
                fAnomalousCiQueueSize = Integer.parseInt(queueSize);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid queueSize: %s ", queueSize), ex);
            }
        }

        public int getAnomalousCiQueueSize() {
            return fAnomalousCiQueueSize;
        }

        /**
         * Set from the ci_queue_size parameter key.
         */
        public void setCiBatcherQueueSize(String queueSize) {
            try {
                fCiBatcherQueueSize = Integer.parseInt(queueSize);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid queueSize: %s ", queueSize), ex);
            }
        }

        public void updateConfig(ExtensionContextData contextData) throws InvalidExtensionParameterException {
            if (StringUtil.notNil(contextData.getData("normalizer_queue_size"))) {
                setNormalizerQueueSize(contextData.getData("normalizer_queue_size"));
            }
            if (StringUtil.notNil(contextData.getData("ci_queue_size"))) {
                setCiBatcherQueueSize(contextData.getData("ci_queue_size"));
            }
            if (StringUtil.notNil(contextData.getData("anomalous_ci_queue_size"))) {
                setAnomalousCiQueueSize(contextData.getData("anomalous_ci_queue_size"));
            }
        }

    }

    public CacheConfig getCacheConfig() {
        return fCacheConfig;
    }

    public static final class CacheConfig {

        /**
         * Map key for the reference-set retention entry.
         */
        private static String REFERENCE_SET_TABLE_NAME = "reference_set";
        private int fReferenceSetCacheSizeKb = 2048;
        /**
         * 41760 minutes is 29 days (41760 / 1440).
         */
        private int fReferenceSetRetentionTimeInMins = 41760;
        /**
         * Empty until a setReferenceSetRetentionTime overload succeeds. updateConfig always calls
         * one of them, so afterwards the map normally holds the single reference_set entry. The
         * getter returns this same instance, so callers see later changes.
         */
        private Map<String, Integer> fReferenceSetCacheTableToRetentionTimeMap = new HashMap<>(); //table name is the key

        private static String TIME_SERIES_TABLE_NAME = "time_series";
        private int fTimeSeriesCacheSizeKb = 2048;
        /**
         * 4320 minutes is 3 days.
         */
        private int fTimeSeriesRetentionTime = 4320;
        private Map<String, Integer> fTimeSeriesCacheTableToRetentionTimeMap = new HashMap<>();

        public int getReferenceSetCacheSizeKb() {
            return fReferenceSetCacheSizeKb;
        }

        public void setReferenceSetCacheSizeKb(String cacheSizeKb) {
            try {
                this.fReferenceSetCacheSizeKb = Integer.parseInt(cacheSizeKb);
            } catch (NumberFormatException e) {
                fLog.error(String.format("invalid cacheSizeKb: %s ", cacheSizeKb), e);
            }
        }

        public int getReferenceSetRetentionTime() {
            return fReferenceSetRetentionTimeInMins;
        }

        /**
         * Writes the field and the map entry together so both report the same retention.
         */
        public void setReferenceSetRetentionTime(int maxTimeInMinutes) {
            this.fReferenceSetRetentionTimeInMins = maxTimeInMinutes;

            fReferenceSetCacheTableToRetentionTimeMap.put(REFERENCE_SET_TABLE_NAME, fReferenceSetRetentionTimeInMins);
        }

        /**
         * The map is updated inside the try, after a successful parse. A bad string therefore
         * leaves both the field and the map unchanged, and on the first updateConfig the map stays
         * empty.
         */
        public void setReferenceSetRetentionTime(String maxTimeInMinutes) {
            try {
                this.fReferenceSetRetentionTimeInMins = Integer.parseInt(maxTimeInMinutes);
                fReferenceSetCacheTableToRetentionTimeMap.put(REFERENCE_SET_TABLE_NAME, fReferenceSetRetentionTimeInMins);
            } catch (NumberFormatException e) {
                fLog.error(String.format("invalid maxTime: %s ", maxTimeInMinutes), e);
            }
        }

        public Map<String, Integer> getReferenceSetCacheTableToRetentionTimeMap() {
            return fReferenceSetCacheTableToRetentionTimeMap;
        }

        public int getTimeSeriesCacheSizeKb() {
            return fTimeSeriesCacheSizeKb;
        }

        public void setTimeSeriesCacheSizeKb(String cacheSizeKb) {
            try {
                this.fTimeSeriesCacheSizeKb = Integer.parseInt(cacheSizeKb);
            } catch (NumberFormatException e) {
                fLog.error(String.format("invalid cacheSizeKb: %s ", cacheSizeKb), e);
            }
        }

        public int getTimeSeriesRetentionTime() {
            return fTimeSeriesRetentionTime;
        }

        public void setTimeSeriesRetentionTime(int maxTimeInMinutes) {
            this.fTimeSeriesRetentionTime = maxTimeInMinutes;
            this.fTimeSeriesCacheTableToRetentionTimeMap.put(TIME_SERIES_TABLE_NAME, fTimeSeriesRetentionTime);
        }

        /**
         * Same pattern as the reference-set version: the time_series map entry is updated only
         * after a successful parse.
         */
        public void setTimeSeriesRetentionTime(String maxTimeInMinutes) {
            try {
                this.fTimeSeriesRetentionTime = Integer.parseInt(maxTimeInMinutes);
                this.fTimeSeriesCacheTableToRetentionTimeMap.put(TIME_SERIES_TABLE_NAME, fTimeSeriesRetentionTime);
            } catch (NumberFormatException e) {
                fLog.error(String.format("invalid maxTimeInMinutes: %s ", maxTimeInMinutes), e);
            }
        }

        public Map<String, Integer> getTimeSeriesCacheTableToRetentionTimeMap() {
            return fTimeSeriesCacheTableToRetentionTimeMap;
        }

        /**
         * Unlike the size settings, each retention is written on both branches. Without the
         * parameter, the current value is put again, so each retention map holds its entry after
         * this runs unless the given value fails to parse.
         */
        public void updateConfig(ExtensionContextData contextData) throws InvalidExtensionParameterException {

            if (StringUtil.notNil(contextData.getData("reference_set_cache_size"))) {
                setReferenceSetCacheSizeKb(contextData.getData("reference_set_cache_size"));
            }
            if (StringUtil.notNil(contextData.getData("reference_set_cache_retention_time"))) {
                setReferenceSetRetentionTime(contextData.getData("reference_set_cache_retention_time"));
            } else {
                // Re-applies the current value only to populate
                // fReferenceSetCacheTableToRetentionTimeMap.
                setReferenceSetRetentionTime(fReferenceSetRetentionTimeInMins);
            }

            if (StringUtil.notNil(contextData.getData("time_series_cache_size"))) {
                setTimeSeriesCacheSizeKb(contextData.getData("time_series_cache_size"));
            }
            if (StringUtil.notNil(contextData.getData("time_series_cache_retention_time"))) {
                setTimeSeriesRetentionTime(contextData.getData("time_series_cache_retention_time"));
            } else {
                // Same as the reference-set branch: stores the existing default so the time_series
                // map entry exists.
                setTimeSeriesRetentionTime(fTimeSeriesRetentionTime);
            }
        }


    }

    public RestListenerConfig getRestListenerConfig() {
        return fRestListenerConfig;
    }

    /**
     * The listener is off unless enable_rest_listener is supplied and StringUtil.toBoolean yields
     * true for it.
     */
    public static final class RestListenerConfig {
        private boolean fEnableRestListener = false;

        public boolean enableRestListener() {
            return fEnableRestListener;
        }

        /**
         * Parsing is left to StringUtil.toBoolean; the catch matters only if that call throws
         * NumberFormatException, in which case the previous flag stays.
         */
        public void setEnableRestListener(String enable) {
            try {
                this.fEnableRestListener = StringUtil.toBoolean(enable);
            } catch (NumberFormatException ex) {
                fLog.error(String.format("invalid enableRestListener: %s ", enable), ex);
            }
        }

        public void updateConfig(ExtensionContextData contextData) throws InvalidExtensionParameterException {
            if (StringUtil.notNil(contextData.getData("enable_rest_listener"))) {
                setEnableRestListener(contextData.getData("enable_rest_listener"));
            }
        }

    }

}
