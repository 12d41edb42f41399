/*
 * Caches a CompoundModel for each series key (CI, resource, metric) and fills the cache lazily
 * from the instance. getModel never waits for the instance: on a miss, an expired entry or a stale
 * entry it queues a ModelSyncInfo for the whole CI and returns what the cache holds now, often
 * null. The read syncer later calls updateModel for each fetched model and then resetCiSyncStatus,
 * which reopens the per-CI guard kept in fCisRequested. Writes to an entry take the cache's
 * per-key lock. When an update removes a time series model, a zero-score anomaly record is written
 * to the core buffer.
 */
package com.quavonia.metric.processor;

import com.glide.util.StringUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.buffer.CoreBuffer;
import com.quavonia.metric.cache.CiMetricModelCacheEntry;
import com.quavonia.metric.cache.TimeSeriesModelCache;
import com.quavonia.metric.queue.MetricQueueProvider;
import com.snc.clotho.itom.analytics.common.stats.nonparametric.StationaryNonParametricModel;
import com.snc.clotho.itom.analytics.common.stats.nonparametric.StationaryNonParametricModelSerializer;
import com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModelSerializer;
import com.snc.clotho.itom.analytics.common.stats.timeseries.IKalmanFilterModelSerializer;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModelSerializer;
import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelKalmanFilterModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.TimeSeriesClass;
import com.snc.clotho.itom.metric.processor.AnomalyInfo;
import com.snc.sa.analytics.common.util.TimeUtil;
import com.snc.sa.metric.common.model.MetricModelType;
import com.snc.sa.metric.common.model.SeriesKey;
import com.snc.sa.metric.common.model.read.ts.ModelSyncInfo;

import java.io.IOException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;

public class TimeSeriesStore {
    private TimeSeriesModelCache fTimeSeriesCache;
    private Config fConfig;
    private CoreBuffer fCoreBuffer;
    private MetricQueueProvider<ModelSyncInfo> fReadQueue;

    private AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());
    /**
     * Holds CIs whose read request is queued and not yet finished. It is keyed by CI only, so one
     * pending request covers every resource and metric of that CI.
     */
    private ConcurrentMap<String, Boolean> fCisRequested = Maps.newConcurrentMap();

    public TimeSeriesStore(TimeSeriesModelCache timeSeriesCache, MetricQueueProvider<ModelSyncInfo> readQueue, CoreBuffer buffer) {
        fTimeSeriesCache = timeSeriesCache;
        fReadQueue = readQueue;
        fCoreBuffer = buffer;
    }

    public TimeSeriesStore(Config config, TimeSeriesModelCache timeSeriesCache, MetricQueueProvider<ModelSyncInfo> readQueue, CoreBuffer buffer) {
        fConfig = config;
        fTimeSeriesCache = timeSeriesCache;
        fReadQueue = readQueue;
        fCoreBuffer = buffer;
    }

    /**
     * Needed after the three-argument constructor, since getModel reads fConfig to work out the
     * sync threshold.
     */
    public void init(Config config) {
        fConfig = config;
    }

    public CompoundModel getModel(SeriesKey key) {
        // Both public overloads lead into the protected getModel, which takes the CI id separately
        // because reads are requested per CI.
        Preconditions.checkNotNull(key);
        return getModel(key.getCiSysId(), key);
    }

    public CompoundModel getModel(String ciSysId, String resourceId, String metricTypeId) {
        Preconditions.checkArgument(StringUtil.notNil(ciSysId));
        Preconditions.checkArgument(StringUtil.notNil(metricTypeId));
        return getModel(ciSysId, new SeriesKey(ciSysId, resourceId, metricTypeId));
    }

    protected CompoundModel getModel(String ciSysId, SeriesKey key) {
        CiMetricModelCacheEntry entry = fTimeSeriesCache.get(key);
        // A placeholder stamped with the current time is cached, so later lookups find an entry
        // instead of repeating this miss branch.
        if (entry == null) {
            CiMetricModelCacheEntry nullEntry = new CiMetricModelCacheEntry(TimeUtil.getCurrentTime());
            fTimeSeriesCache.put(key, nullEntry);
            retrieveAsync(ciSysId, MetricModelType.ALL_MODELS);
            return null;
        }

        // hours to milliseconds
        long syncThreshold = fConfig.valueAsInteger("model_learner_frequency_hours") * 3600000L;
        long currentTime = TimeUtil.getCurrentTime();
        //if the last checked time and last trained time are beyond threshold, check if there is any updated model.
        if (currentTime - entry.getCheckedTime() > syncThreshold && currentTime - entry.getTrainedTime() > syncThreshold) {
            entry.setCheckedTime(TimeUtil.getCurrentTime());
            fTimeSeriesCache.put(key, entry);
            retrieveAsync(ciSysId, MetricModelType.ALL_MODELS);
        }

        // Runs after the staleness check. An expired entry is removed and its CI queued again; if
        // the cache reports that nothing was removed, the entry's model can still be returned
        // below.
        if (removeIfExpired(key, entry.getExpirationTime())) return null;

        // A positive trained time is the only sign that a model has been loaded into the entry.
        if (entry.getTrainedTime() > 0L) {
            return entry.getModel();
        }
        return null; //model is in queue to retrieve, waiting
    }

    /**
     * Until this runs for a CI, retrieveAsync ignores further requests for it.
     */
    public void resetCiSyncStatus(String ciSysId) {
        fCisRequested.remove(ciSysId);
    }

    /**
     * ALL_MODELS replaces the whole entry, while any other type patches one part of the current
     * entry. Both paths set the checked time to now, which restarts the staleness clock used by
     * getModel.
     */
    public void updateModel(String ciSysId, String resourceId, String metricTypeId, String classifier, long trainedTime, byte[] content, MetricModelType modelType, long expirationTime) throws IOException {
        if (modelType == null) throw new IllegalArgumentException("Model type cannot be null");
        SeriesKey key = new SeriesKey(ciSysId, resourceId, metricTypeId);

        CiMetricModelCacheEntry previousEntry = fTimeSeriesCache.get(key);
        if (modelType == MetricModelType.ALL_MODELS) {
            CompoundModel newCompound = CompoundModelSerializer.deserialize(content);
            // A null deserialization result is stored as an empty CompoundModel, so this key never
            // caches a null model from this path.
            if (newCompound == null) {
                newCompound = new CompoundModel();
            }
            // The old entry is read outside the lock and only decides whether to send an anomaly
            // reset; the new entry then replaces it completely.
            if (previousEntry != null) {
                sendAnomalyResetIfNeeded(previousEntry.getModel().getTimeSeriesModel(), newCompound.getTimeSeriesModel(), key, trainedTime);
            }

            CiMetricModelCacheEntry newEntry = new CiMetricModelCacheEntry(classifier, trainedTime, newCompound, expirationTime);
            newEntry.setCheckedTime(TimeUtil.getCurrentTime());
            writeModel(ciSysId, resourceId, metricTypeId, newEntry);
            return;
        }

        // A partial update reads, modifies and writes the current entry. The lock is taken first,
        // and the entry is fetched again inside it rather than reusing previousEntry.
        Lock lock = fTimeSeriesCache.getLock(key);
        lock.lock();
        try {
            //update the required model, then put
            replaceModel(ciSysId, metricTypeId, key, classifier, trainedTime, content, modelType, expirationTime, fTimeSeriesCache.get(key));
        } catch (IOException e) {
            // The exception is logged and rethrown, so callers such as the read syncer's
            // per-metric handler still see it. A ClassCastException from replaceModel skips this
            // handler, but the finally still unlocks.
            fLog.error("Could not update model for key {}: {}", key, e);
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public void writeModel(String ciSysId, String resourceId, String metricTypeId, CiMetricModelCacheEntry entry) {
        SeriesKey key = new SeriesKey(ciSysId, resourceId, metricTypeId);
        Lock lock = fTimeSeriesCache.getLock(key);
        lock.lock();
        try {
            fTimeSeriesCache.put(key, entry);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replace model stored in previous cache entry with the model of the given serialized content
     *
     * @param ciSysId       CI id
     * @param metricTypeId  Metric id
     * @param key           Series key (CI, metric, resource)
     * @param classifier    Classifier
     * @param trainedTime   Trained time of new result
     * @param content       Serialized model representation
     * @param modelType     Model type to replace
     * @param expirationTime Expiration time for learned entry
     * @param previousEntry Previous cache entry, if set
     * @throws IOException if content is unreadable as a model of the given type
     */
    private void replaceModel(String ciSysId, String metricTypeId, SeriesKey key, String classifier, long trainedTime, byte[] content, MetricModelType modelType, long expirationTime, CiMetricModelCacheEntry previousEntry) throws IOException {
        // An existing entry is changed in place and keeps its classifier and times unless the type
        // is TIME_SERIES. A new entry starts with an UNRECOGNIZED classifier and this call's
        // times, so even a lone LOCAL_LEVEL update with a positive trained time makes getModel
        // return the partly filled model.
        CiMetricModelCacheEntry newEntry;
        if (previousEntry != null) {
            newEntry = previousEntry;
        } else {
            newEntry = new CiMetricModelCacheEntry(TimeSeriesClass.DataType.UNRECOGNIZED, trainedTime, new CompoundModel(), expirationTime);
        }
        newEntry.setCheckedTime(TimeUtil.getCurrentTime());
        CompoundModel newCompound = newEntry.getModel();

        switch (modelType) {
            case LOCAL_LEVEL:
                // The cast throws ClassCastException if the content deserializes to a different
                // Kalman filter model.
                LocalLevelKalmanFilterModel newLocalLevel = (LocalLevelKalmanFilterModel) IKalmanFilterModelSerializer.deserialize(content);
                newCompound.setLocalLevelKalmanFilterModel(newLocalLevel);
                break;
            case NON_PARAMETRIC:
                StationaryNonParametricModel newSnpm = StationaryNonParametricModelSerializer.deserialize(content);
                newCompound.setStationaryNonParametricModel(newSnpm);
                break;
            case TIME_SERIES:
                ITimeSeriesModel newTimeSeries = ITimeSeriesModelSerializer.deserialize(content);
                // Only this branch replaces the time series model, so it is the only partial
                // update that can send an anomaly reset before the swap.
                sendAnomalyResetIfNeeded(newCompound.getTimeSeriesModel(), newTimeSeries, key, trainedTime);
                newCompound.setTimeSeriesModel(newTimeSeries);
                newEntry.setClassifier(classifier);
                newEntry.setExpirationTime(expirationTime);
                newEntry.setTrainingTime(trainedTime);
                break;
            default:
                // Any other type only logs here, since ALL_MODELS is handled by the caller. The
                // entry is still written back with its refreshed checked time.
                fLog.warn("Cannot update model for CI {}, resource {}, metric {} on type {}", ciSysId, key.getResourceId(), metricTypeId, modelType);
        }
        fTimeSeriesCache.put(key, newEntry);
    }

    /**
     * Acts only when a time series model existed and the new one is null. It then writes an
     * AnomalyInfo at the trained time, with both scores zero, to the core buffer under the same
     * key.
     */
    private void sendAnomalyResetIfNeeded(ITimeSeriesModel previousModel, ITimeSeriesModel newModel, SeriesKey key, long trainedTime) {
        if (newModel == null && previousModel != null) {
            AnomalyInfo info = new AnomalyInfo(trainedTime, 0.0);
            info.setZScore(0.0);
            info.setAnomalyScore(0.0);
            fCoreBuffer.writeAnomalyInfo(key, trainedTime, info);
        }
    }

    private void retrieveAsync(String ciSysId, MetricModelType modelType) {
        // putIfAbsent returns null only for the first caller, so concurrent misses for one CI
        // enqueue a single request. The model type of later calls is ignored until
        // resetCiSyncStatus clears the flag.
        if (fCisRequested.putIfAbsent(ciSysId, Boolean.TRUE) == null) {
            fReadQueue.enqueue(new ModelSyncInfo(ciSysId, modelType));
        }
    }

    private boolean removeIfExpired(SeriesKey key, long expirationTime) {
        // Any expiration time earlier than now counts as expired, zero included.
        if (expirationTime < TimeUtil.getCurrentTime()) {
            retrieveAsync(key.getCiSysId(), MetricModelType.ALL_MODELS);
            return fTimeSeriesCache.remove(key);
        }
        return false;
    }
}
