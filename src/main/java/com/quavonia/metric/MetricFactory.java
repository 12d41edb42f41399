/*
 * Hands out the pipeline's shared components through static getters, most of them synchronized on
 * the class and creating their object lazily on first call. Some getters return a fresh object on
 * every call: the instance REST client, the metric schema cache, handle registration and handle
 * types. The time series store and the normalizer are held, but are rebuilt whenever
 * MetricCacheFactory returns a different cache object than the one they were built with.
 * Synchronized getters that call other synchronized getters re-enter the same class lock, so
 * building a component and its dependencies happens under one lock.
 */
package com.quavonia.metric;

import com.quavonia.metric.api.IMetricHandler;
import com.quavonia.metric.buffer.CoreBuffer;
import com.quavonia.metric.cache.CiTypeToMetricSchemaCache;
import com.quavonia.metric.cache.Metric2CI;
import com.quavonia.metric.cache.MetricCacheFactory;
import com.quavonia.metric.cache.MetricSchemaCache;
import com.quavonia.metric.cache.ResourceTypeCache;
import com.quavonia.metric.cache.RouteMetricByCiCache;
import com.quavonia.metric.cache.TimeSeriesCache;
import com.quavonia.metric.cache.TimeSeriesModelCache;
import com.quavonia.metric.cache.db.H2Database;
import com.quavonia.metric.connector.IMetricCollector;
import com.quavonia.metric.connector.MetricCollector;
import com.quavonia.metric.processor.AnomalyDetector;
import com.quavonia.metric.processor.MetricHandler;
import com.quavonia.metric.processor.NormalizedConfigListener;
import com.quavonia.metric.processor.NormalizedMetricManager;
import com.quavonia.metric.processor.Normalizer;
import com.quavonia.metric.processor.TimeSeriesStore;
import com.quavonia.metric.queue.MetricQueueProvider;
import com.quavonia.metric.registration.HandleRegistration;
import com.quavonia.metric.registration.HandleTypes;
import com.quavonia.metric.registration.IHandleRegistration;
import com.quavonia.metric.registration.IHandleTypes;
import com.quavonia.metric.rest.client.IInstanceRestClient;
import com.quavonia.metric.rest.client.InstanceRestClient;
import com.quavonia.mid.services.Instances;
import com.snc.sa.metric.common.model.read.ts.ModelSyncInfo;

/**
 * Creates and holds the parts of the pipeline. Parts that hold no cache are made once; parts built on the
 * caches are made anew once the caches were created again (each pipeline start re-creates them).
 */
public class MetricFactory {
	private static Config fConfig;
	private static CoreBuffer fBuffer;
	private static TimeSeriesCache fTimeSeriesCache;
	private static MetricQueueProvider<String> fCiBatcherQueue;
	private static MetricQueueProvider<String> fAnomalousCiQueue;
	private static MetricQueueProvider<ModelSyncInfo> fTimeSeriesReadSyncerQueue;
	private static AnomalyDetector fAnomalyDetector;
	private static NormalizedMetricManager fNormalizedMetricManager;
	private static NormalizedConfigListener fNormalizedConfigListener;
	private static IMetricHandler fMetricHandler;
	private static IMetricCollector fMetricCollector;
	private static TimeSeriesStore fTimeSeriesStore;
	/**
	 * Cache instance the current fTimeSeriesStore was built with, kept only to detect by reference
	 * that MetricCacheFactory now holds another one.
	 */
	private static TimeSeriesModelCache fTimeSeriesStoreCache;
	private static Normalizer fNormalizer;
	/**
	 * Cache instance the current fNormalizer was built with, compared by reference in
	 * getNormalizer.
	 */
	private static RouteMetricByCiCache fNormalizerCache;

	public static synchronized Config getConfig() {
		if (fConfig == null) {
			fConfig = new Config();
		}
		return fConfig;
	}

	public static IInstanceRestClient getInstanceRestClient() {
		// Built per call, so it targets whatever Instances reports as primary at that moment.
		return new InstanceRestClient(Instances.get().getPrimaryInstance());
	}

	public static synchronized CoreBuffer getBuffer() {
		if (fBuffer == null) {
			fBuffer = new CoreBuffer();
		}
		return fBuffer;
	}

	public static synchronized TimeSeriesCache getTimeSeriesCache() {
		if (fTimeSeriesCache == null) {
			// Created once and never replaced, so every caller shares the same H2-backed cache for
			// the life of the class.
			fTimeSeriesCache = new TimeSeriesCache(new H2Database(TimeSeriesCache.DATABASE_ID, TimeSeriesCache.SCHEMA_FILE_NAME));
		}
		return fTimeSeriesCache;
	}

	public static synchronized MetricQueueProvider<String> getCiBatcherQueue() {
		if (fCiBatcherQueue == null) {
			// Capacity is read from the config only when the queue is first created; a later
			// config change does not resize an existing queue.
			fCiBatcherQueue = new MetricQueueProvider<>("ciBatcher", getConfig().getQueueConfig().getCiBatcherQueueSize());
		}
		return fCiBatcherQueue;
	}

	public static synchronized MetricQueueProvider<String> getAnomalousCiQueue() {
		if (fAnomalousCiQueue == null) {
			fAnomalousCiQueue = new MetricQueueProvider<>("anomalousCi", getConfig().getQueueConfig().getAnomalousCiQueueSize());
		}
		return fAnomalousCiQueue;
	}

	public static synchronized MetricQueueProvider<ModelSyncInfo> getTimeSeriesReadSyncerQueue() {
		if (fTimeSeriesReadSyncerQueue == null) {
			fTimeSeriesReadSyncerQueue = new MetricQueueProvider<>("timeSeriesReadSyncer",
					getConfig().getTimeSeriesSyncerConfig().getTimeSeriesMaxReadQueueSize());
		}
		return fTimeSeriesReadSyncerQueue;
	}

	public static synchronized TimeSeriesStore getTimeSeriesStore() {
		TimeSeriesModelCache modelCache = getTimeSeriesModelCache();
		// Reference check: if the cache was replaced (built with cache A, factory now returns B),
		// a new store is built around B; with the same instance the existing store is reused.
		if (fTimeSeriesStore == null || fTimeSeriesStoreCache != modelCache) {
			// The read-syncer queue and the buffer are singletons, so a rebuilt store shares them
			// with the store it replaces.
			fTimeSeriesStore = new TimeSeriesStore(modelCache, getTimeSeriesReadSyncerQueue(), getBuffer());
			fTimeSeriesStoreCache = modelCache;
		}
		return fTimeSeriesStore;
	}

	public static TimeSeriesModelCache getTimeSeriesModelCache() {
		// Not synchronized; the cast throws ClassCastException if this name is registered to an
		// object of another type.
		return (TimeSeriesModelCache) MetricCacheFactory.getMetricCache("timeSeriesModelCache");
	}

	public static MetricSchemaCache getMetricSchemaCache() {
		// A new schema cache on each call, wired to whatever caches the factory holds at call
		// time.
		return new MetricSchemaCache(getInstanceRestClient(),
				(CiTypeToMetricSchemaCache) MetricCacheFactory.getMetricCache("ciTypeToMetricSchema"),
				MetricCacheFactory.getCiTypeCache(), (ResourceTypeCache) MetricCacheFactory.getMetricCache("resourceType"));
	}

	public static synchronized AnomalyDetector getAnomalyDetector() {
		if (fAnomalyDetector == null) {
			fAnomalyDetector = new AnomalyDetector();
		}
		return fAnomalyDetector;
	}

	public static synchronized NormalizedMetricManager getNormalizedMetricManager() {
		if (fNormalizedMetricManager == null) {
			fNormalizedMetricManager = new NormalizedMetricManager();
		}
		return fNormalizedMetricManager;
	}

	public static synchronized IMetricHandler getMetricHandler() {
		if (fMetricHandler == null) {
			fMetricHandler = new MetricHandler();
		}
		return fMetricHandler;
	}

	public static synchronized Normalizer getNormalizer() {
		RouteMetricByCiCache routeCache = (RouteMetricByCiCache) MetricCacheFactory.getMetricCache("routeMetricsByCi");
		// Same rebuild rule as the time series store: a normalizer built around an earlier route
		// cache is replaced once the factory returns a new one.
		if (fNormalizer == null || fNormalizerCache != routeCache) {
			// Each rebuild also gets a fresh Metric2CI.
			fNormalizer = new Normalizer(new Metric2CI(), routeCache);
			fNormalizerCache = routeCache;
		}
		return fNormalizer;
	}

	public static synchronized NormalizedConfigListener getNormalizedConfigListener() {
		if (fNormalizedConfigListener == null) {
			// Receives the shared Config, which getConfig creates first if needed.
			fNormalizedConfigListener = new NormalizedConfigListener(getConfig());
		}
		return fNormalizedConfigListener;
	}

	public static IHandleRegistration getHandleRegistration() {
		// Not held: each call returns a separate instance.
		return new HandleRegistration();
	}

	public static IHandleTypes getHandleTypes() {
		return new HandleTypes();
	}

	public static synchronized IMetricCollector getMetricCollector() {
		if (fMetricCollector == null) {
			fMetricCollector = new MetricCollector();
		}
		return fMetricCollector;
	}
}
