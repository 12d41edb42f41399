/*
 * Keeps per-series anomaly detection settings, enabled flags, score calculators and change
 * detectors in cache accessors keyed by SeriesKey. Settings are built from per-series Config
 * values on first read, or when Config reports changed keys; a call with no keys clears the
 * settings and flag caches instead. The enabled flag comes from the series' configured action
 * level, else from the source metric type reached through the metric type cache, else from the
 * default level. Calculator and change detector writes go straight to the cache or, when the sync
 * flag is off, through executor tasks bounded by a shared in-flight counter. A change of a source
 * metric type's action level recomputes the cached flags of the series whose metric type maps to
 * it.
 */
package com.quavonia.metric.config;

import static com.quavonia.metric.config.ConfigSettingConstant.*;

import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.cache.EnabledMetricCacheBySeries;
import com.quavonia.metric.cache.ICacheAccessor;
import com.quavonia.metric.cache.IgniteCacheAccesorBySeriesKey;
import com.quavonia.metric.cache.MetricTypeCache;
import com.quavonia.metric.cache.SourceMetricTypeCache;
import com.quavonia.metric.cache.model.MetricTypeCacheEntry;
import com.quavonia.metric.cache.model.SourceMetricTypeCacheEntry;
import com.quavonia.metric.cache.model.SourceMetricTypeKey;
import com.snc.automation_common.mid.extension.api.IExtensionExecutor;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ChangeDetectorSettings;
import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelChangeDetector;
import com.snc.clotho.itom.metric.processor.AnomalyScoreCalculator;
import com.snc.clotho.itom.metric.processor.AnomalyScoreSettings;
import com.snc.sa.metric.common.model.AnomalyDetectionActionLevel;
import com.snc.sa.metric.common.model.SeriesKey;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.cache.Cache;

import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.lang.IgniteBiPredicate;

public class AnomalySettingsManager implements IUpdateListener, IADActionUpdateListener {
	
	/**
	 * Refreshed from Config on every configUpdated call and returned as is by
	 * deprioritizeEarlyBatchingOfAnomalousCI.
	 */
	private boolean fDeprioritizeEarlyBatchingOfAnomalousCI;
	/**
	 * Defaults to true when unset; chooses between a direct put and a throttled async put in both
	 * setters.
	 */
	private boolean fUpdateAnomalyCacheSync;
	private Config fConfig;
	private IExtensionExecutor fExecutor;
	/**
	 * Number of async cache puts submitted but not yet finished, shared by both async setters, so
	 * one limit covers calculators and detectors together.
	 */
	private AtomicInteger fRunningCount = new AtomicInteger();
	private ICacheAccessor<?, SeriesKey, AnomalyScoreSettings> fAnomSettingsProvider;
	private ICacheAccessor<?, SeriesKey, AnomalyScoreCalculator> fAnomalyScoreCalculatorProvider;
	private ICacheAccessor<?, SeriesKey, ChangeDetectorSettings> fChangeDetectorSettingsProvider;
	private ICacheAccessor<?, SeriesKey, LocalLevelChangeDetector> fChangeDetectorProvider;
	private IgniteCacheAccesorBySeriesKey<Boolean> fEnabledMetricsFlagProvider;
	private SourceMetricTypeCache fSourceMetricTypeCache;
    private MetricTypeCache fMetricTypeCache;
	
	protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());
	
	public AnomalySettingsManager(Config config,
			ICacheAccessor<?, SeriesKey, AnomalyScoreSettings> anomalySettingsProvider,
			ICacheAccessor<?, SeriesKey, AnomalyScoreCalculator> anomalyScoreCalculatorProvider,
			ICacheAccessor<?, SeriesKey, ChangeDetectorSettings> changeDetectorSettingsProvider,
			ICacheAccessor<?, SeriesKey, LocalLevelChangeDetector> changeDetectorProvider,
			IgniteCacheAccesorBySeriesKey<Boolean> enabledMetricFalgProvider,
            MetricTypeCache metricTypeCache,
            SourceMetricTypeCache sourceMetricTypeCache,
			IExtensionExecutor executor) {
		fConfig = config;
		fConfig.register(this);
		fAnomSettingsProvider = anomalySettingsProvider;
		fAnomalyScoreCalculatorProvider = anomalyScoreCalculatorProvider;
		fChangeDetectorSettingsProvider = changeDetectorSettingsProvider;
		fChangeDetectorProvider = changeDetectorProvider;
		fEnabledMetricsFlagProvider = enabledMetricFalgProvider;
		fExecutor = executor;
		// Passing null takes the clear branch, which empties the settings and flag caches and
		// loads both flags; it does not touch the metric type caches, which are assigned only
		// below.
		configUpdated(null);
        fSourceMetricTypeCache = sourceMetricTypeCache;
        // From here on, action level changes of source metric types reach onAdActionUpdate.
        fSourceMetricTypeCache.registerForADActionUpdate(this);
        fMetricTypeCache = metricTypeCache;

	}

	@Override
	public void configUpdated(Set<SeriesKey> updatedKeys) {
		// Null or empty means no specific series is named, so the caches are dropped and refilled
		// lazily by the getters.
		if(updatedKeys != null && !updatedKeys.isEmpty()) {
			for(SeriesKey metricKey : updatedKeys) {
				updateEnabledMetricMap(metricKey);
				// The cached value is passed only for an identity check; the settings are rebuilt
				// from Config regardless.
				verifyAndUpdateAnomalySettingsMap(metricKey, fAnomSettingsProvider.get(metricKey));
				verifyAndUpdateChangeDetectorSettingsMap(metricKey, fChangeDetectorSettingsProvider.get(metricKey));
			}
		} else {
			fEnabledMetricsFlagProvider.clear();
			fAnomSettingsProvider.clear();
			fChangeDetectorSettingsProvider.clear();
		}
		// Both flags are re-read on every call, whichever branch ran.
		fDeprioritizeEarlyBatchingOfAnomalousCI = fConfig.valueAsBoolean(DEPRIORITIZE_EARLY_BATCHING_OF_ANOMALOUS_CI);
		fUpdateAnomalyCacheSync = fConfig.valueAsBoolean(UPDATE_ANOMALY_DETECTOR_CACHE_SYNC, true);
	}

	public AnomalyScoreCalculator getScoreCalculator(SeriesKey metricKey) {
		return fAnomalyScoreCalculatorProvider.get(metricKey);
	}

	public void setScoreCalculator(SeriesKey metricKey, AnomalyScoreCalculator scoreCalculator) {
		// Sync mode blocks the caller until the put returns; async mode can block only while too
		// many puts are in flight.
		if(fUpdateAnomalyCacheSync) {
			fAnomalyScoreCalculatorProvider.put(metricKey, scoreCalculator);
		} else {
			asyncSetScoreCalculator(metricKey, scoreCalculator);
		}
	}
	
	public void removeScoreCalculator(SeriesKey key) {
		fAnomalyScoreCalculatorProvider.remove(key);
	}
	
	public LocalLevelChangeDetector getChangeDetector(SeriesKey metricKey) {
		return fChangeDetectorProvider.get(metricKey);
	}

	public void setChangeDetector(SeriesKey metricKey, LocalLevelChangeDetector changeDetector) {
		if(fUpdateAnomalyCacheSync) {
			fChangeDetectorProvider.put(metricKey, changeDetector);
		} else {
			asyncSetChangeDetector(metricKey, changeDetector);
		}
	}
	
	public void removeChangeDetector(SeriesKey key) {
		fChangeDetectorProvider.remove(key);
	}
	
	public AnomalyScoreSettings getAnomalySettings(SeriesKey metricKey) {
		AnomalyScoreSettings settings = fAnomSettingsProvider.get(metricKey);
		if(settings == null) {
			// On a miss the settings are built from this series' Config values and cached, so
			// later reads skip Config; a hit is passed through Builder.getUnique before being
			// returned.
			settings = createAnomalyScoreSettings(metricKey);
			fAnomSettingsProvider.put(metricKey, settings);
		} else {
			settings = AnomalyScoreSettings.Builder.getUnique(settings);
		}
		return settings;
	}

	public ChangeDetectorSettings getChangeDetectorSettings(SeriesKey metricKey) {
		ChangeDetectorSettings settings = fChangeDetectorSettingsProvider.get(metricKey);
		if(settings == null) {
			settings = createChangeDetectorSettings(metricKey);
			fChangeDetectorSettingsProvider.put(metricKey, settings);
		} else {
			settings = ChangeDetectorSettings.Builder.getUnique(settings);
		}
		return settings;
	}

	public boolean isAnomalyDetectionEnabled(SeriesKey metricKey) {
		Boolean enabled = fEnabledMetricsFlagProvider.get(metricKey);
		// A missing flag is computed and cached here, so the first query for a series pays for the
		// Config and metric type cache lookups.
		if(enabled == null) { 
			enabled = updateEnabledMetricMap(metricKey);
		}
		return enabled;
	}

	public boolean containsKeyInScoreCalculator(SeriesKey metricKey) {
		return fAnomalyScoreCalculatorProvider.containsKey(metricKey);
	}
	
	public boolean containsKeyInChangeDetector(SeriesKey metricKey) {
		return fChangeDetectorProvider.containsKey(metricKey);
	}
	
	public boolean deprioritizeEarlyBatchingOfAnomalousCI() {
		return fDeprioritizeEarlyBatchingOfAnomalousCI;
	}
	
	/**
	 * Pairs each of the eight score setting keys with its builder setter and lets the callback
	 * decide how the value is read; for example, callers read valueAsDouble of
	 * OBSERVATION_TIME_MIN for their series key and hand it to setObservationTime.
	 */
	private static AnomalyScoreSettings anomalySettingsBuilder(BiConsumer<String, Consumer<Double>> c) {
		AnomalyScoreSettings.Builder b = new AnomalyScoreSettings.Builder();
		c.accept(OBSERVATION_TIME_MIN, b::setObservationTime);
		c.accept(EXCESS_Z_SCORE, b::setExcessZScore);
		c.accept(SIGMOID_OFFSET, b::setSigmoidOffset);
		c.accept(SIGMOID_WEIGHT, b::setSigmoidWeight);
		c.accept(ANOMALY_MEMORY_TIME_MIN, b::setAnomTimeScaleMinutes);
		c.accept(NORMAL_MEMORY_TIME_MIN, b::setNormTimeScaleMinutes);
		c.accept(NORMAL_PROBABILITY_WEIGHT, b::setNormProbWeight);
		c.accept(NORMAL_PROBABILITY_EWMA_TIMESCALE_MIN, b::setNormProbTimeScaleMinutes);
		return b.build();
	}
	
	private AnomalyScoreSettings createAnomalyScoreSettings(SeriesKey metricKey) {
		// A null key yields null without reading Config.
		if (metricKey == null) return null;
		return anomalySettingsBuilder((str, method) -> {
			double v = fConfig.valueAsDouble(str, metricKey);
			method.accept(v);
		});
	}
	
	private void verifyAndUpdateAnomalySettingsMap(SeriesKey metricKey, AnomalyScoreSettings settings) {
		if (metricKey == null) return;
		BiConsumer<String, Consumer<Double>> fieldSetter = (str, method) -> {
			double v = fConfig.valueAsDouble(str, metricKey);
			method.accept(v);
		};
		AnomalyScoreSettings newSettings = anomalySettingsBuilder(fieldSetter);
		// Reference comparison: the put is skipped only when build returns the very instance that
		// was cached, so equal but distinct settings are still written.
		if(newSettings != settings) {
			fAnomSettingsProvider.put(metricKey, newSettings);
		}
	}
	
	/**
	 * Returns the unbuilt builder because the calm count is an integer read with valueAsInteger,
	 * which the double-only callback cannot supply; callers must set it and then call build.
	 */
	private static ChangeDetectorSettings.Builder changeDetectorSettingsBuilder(BiConsumer<String, Consumer<Double>> c) {
		ChangeDetectorSettings.Builder b = new ChangeDetectorSettings.Builder();
		c.accept(LOCAL_LEVEL_TRIGGER_THRESHOLD, b::setTriggerThreshold);
		c.accept(LOCAL_LEVEL_CALM_THRESHOLD, b::setCalmThreshold);		
		return b;
	}
	
	private ChangeDetectorSettings createChangeDetectorSettings(SeriesKey metricKey) {
		if (metricKey == null) return null;
		ChangeDetectorSettings.Builder b = changeDetectorSettingsBuilder((str, method) -> {
			double v = fConfig.valueAsDouble(str, metricKey);
			method.accept(v);
		});
		return b.setCalmCount(fConfig.valueAsInteger(LOCAL_LEVEL_CALM_COUNT, metricKey)).build();
	}
	
	private void verifyAndUpdateChangeDetectorSettingsMap(SeriesKey metricKey, ChangeDetectorSettings settings) {
		if (metricKey == null) return;
		BiConsumer<String, Consumer<Double>> fieldSetter = (str, method) -> {
			double v = fConfig.valueAsDouble(str, metricKey);
			method.accept(v);
		};
		ChangeDetectorSettings newSettings = changeDetectorSettingsBuilder(fieldSetter)
				.setCalmCount(fConfig.valueAsInteger(LOCAL_LEVEL_CALM_COUNT, metricKey)).build();
		if(newSettings != settings) {
			fChangeDetectorSettingsProvider.put(metricKey, newSettings);
		}	
	}
	
	/**
	 * Writes the flag even when it is unchanged, so each call refreshes the cache entry for this
	 * series.
	 */
	private boolean updateEnabledMetricMap(SeriesKey metricKey) {
		boolean enabled = calculateAnomalyDetectionLevel(metricKey);
		fEnabledMetricsFlagProvider.put(metricKey, enabled);
		return enabled;
	}
	
	private boolean calculateAnomalyDetectionLevel(SeriesKey metricKey) {
        // Precedence: a per-series config string that is not nil wins; otherwise the source metric
        // type's level is used when both cache lookups succeed; otherwise the default level stays.
        AnomalyDetectionActionLevel adActionLevel = AnomalyDetectionActionLevel.getDefaultValue();
		String adActionLevelStringValue = fConfig.valueAsString(ANOMALY_DETECTION_ACTION_LEVEL, metricKey);
		if(!StringUtil.nil(adActionLevelStringValue)) {
		    adActionLevel = AnomalyDetectionActionLevel.getType(adActionLevelStringValue);
		} else {
		    //fetching value from source metric_type
		    String metricTypeId = metricKey.getMetricTypeId();
            MetricTypeCacheEntry metricTypeCacheEntry = fMetricTypeCache.get(metricTypeId); 
            if(metricTypeCacheEntry != null) {
                String source = metricTypeCacheEntry.getSource();
                String sourceMetricTypeName = metricTypeCacheEntry.getSourceMetricTypeName();
                String monitoredObjType = metricTypeCacheEntry.getMonitoredObjType();
                // The source metric type is found by the triple of source, source metric type name
                // and monitored object type taken from the metric type entry.
                SourceMetricTypeCacheEntry sourceMetricEntry = fSourceMetricTypeCache.getSourceMetricType(source, sourceMetricTypeName, monitoredObjType);
                if(sourceMetricEntry!=null && sourceMetricEntry.getAnomalyDetectionActionLevel() != null) {
                    adActionLevel = sourceMetricEntry.getAnomalyDetectionActionLevel();
                }else {
                    fLog.debug(String.format("Failed to grab AD action level from source metric type cache for source:%s, sourceMetricTypeName:%s,  monitiredObj:%s", 
                       source, sourceMetricTypeName, monitoredObjType));
                }
            }else {
                fLog.debug(String.format("Missing entry in metric type cache for sys id:%s", metricTypeId));
            }
		}
		// Only the enabled or disabled result leaves this method; the level itself is not stored.
		return AnomalyDetectionActionLevel.isAnomalyDetectionEnabled(adActionLevel);
	}
	
	private void asyncSetChangeDetector(SeriesKey metricKey, LocalLevelChangeDetector changeDetector) {
		// Waits until at most thread count minus one puts are pending, then claims a slot; for
		// example, with a count of 4 a caller proceeds once 3 or fewer are running and raises the
		// count to 4.
		checkPendingStatus(fConfig.valueAsInteger(ANOMALY_CACHE_UPDATER_THREAD_COUNT) - 1);
		fRunningCount.incrementAndGet();
		CompletableFuture.supplyAsync(() -> changeDetectorCacheAsyncPut(metricKey, changeDetector), fExecutor)
			.exceptionally(error -> {
				fLog.error("Unexpected error updating change detector", error);
				return null;
			})
			.thenAccept(status -> fRunningCount.decrementAndGet());
	}

    /**
     * {@link #fRunningCount} has to be monitored so we do not start too many futures since it is possible to generate
     * tons of futures(thousands).
     */
    private void checkPendingStatus(int maxTaskCount) {
        // Polls rather than waiting on a signal; the loop ends only when finished tasks decrement
        // the counter.
        while (fRunningCount.get() > maxTaskCount) {
            try {
                // Sleeps 0 ms plus 50,000 ns, that is 50 microseconds, between checks.
                Thread.sleep(0, 50000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag but keeps waiting; an interrupt does not end the
                // loop.
                Thread.currentThread().interrupt();
            }
            fLog.debug("Outstanding futures {}", fRunningCount.get());
        }
    }
	
    private void asyncSetScoreCalculator(SeriesKey metricKey, AnomalyScoreCalculator scoreCalculator) {
        checkPendingStatus(fConfig.valueAsInteger(ANOMALY_CACHE_UPDATER_THREAD_COUNT) - 1);
        fRunningCount.incrementAndGet();
        CompletableFuture.supplyAsync(() -> anomCalcCacheAsyncPut(metricKey, scoreCalculator), fExecutor)
                .exceptionally(error -> {
                    fLog.error("Unexpected error updating anomaly score calculator", error);
                    return null;
                })
                .thenAccept(status -> fRunningCount.decrementAndGet());
	}
	
	/**
	 * Returns true only so the put can serve as a supplyAsync supplier; the value is ignored.
	 */
	private boolean anomCalcCacheAsyncPut(SeriesKey metricKey, AnomalyScoreCalculator scoreCalculator) {
		fAnomalyScoreCalculatorProvider.put(metricKey, scoreCalculator);
		return true;
	}
	
	private boolean changeDetectorCacheAsyncPut(SeriesKey metricKey, LocalLevelChangeDetector changeDetector) {
		fChangeDetectorProvider.put(metricKey, changeDetector);
		return true;
	}

	@Override
	public void onAdActionUpdate(SourceMetricTypeKey sourceMetricTypeKey, AnomalyDetectionActionLevel oldValue,
			AnomalyDetectionActionLevel newValue) {
		// Nothing to do when both levels map to the same enabled state, for example a switch
		// between two levels that both enable detection.
		if(AnomalyDetectionActionLevel.isAnomalyDetectionEnabled(oldValue) == AnomalyDetectionActionLevel.isAnomalyDetectionEnabled(newValue)) {
	        return;
	    } 
		StopWatch time = new StopWatch();
		time.start();
		List<String> metricTypeIds = fMetricTypeCache.getMetricTypeIdsBySourceMetricType(sourceMetricTypeKey.getSource(), 
							sourceMetricTypeKey.getType(), sourceMetricTypeKey.getMonitoredObjectType());
		// The filter does the work: for each cached flag whose series has one of the matched
		// metric type ids, it recomputes and stores the flag and keeps the entry, so it is
		// counted.
		ScanQuery<SeriesKey, Boolean> scan = new ScanQuery<>(
				    new IgniteBiPredicate<SeriesKey, Boolean>() {
				        @Override
				        public boolean apply(SeriesKey key, Boolean value) {
				        	if(metricTypeIds.contains(key.getMetricTypeId())) {
				        		updateEnabledMetricMap(key);
				        		return true;
				        	}
				        	return false;
				        }
				    }
		); 
		// Requires the accessor's underlying cache to be an EnabledMetricCacheBySeries; any other
		// type fails this cast.
		EnabledMetricCacheBySeries enabledMetricCache = (EnabledMetricCacheBySeries)fEnabledMetricsFlagProvider.fCache;
		// getAll drives the scan to completion, so matching flags are recomputed before the count
		// is logged; series with no cached flag are skipped and get computed on their next
		// isAnomalyDetectionEnabled call.
		List<Cache.Entry<SeriesKey, Boolean>> cacheEntries = enabledMetricCache.query(scan).getAll();
		fLog.debug(String.format("AD Enabled flag got recalulated for %s series belongs to SourceMetricTypeKey:%s. TimeTookInMs:%s", cacheEntries.size(), sourceMetricTypeKey.toString(), time.getTime()));
	}

}
