/*
 * Runs the metric collection and anomaly detection pipeline as a MID extension. start loads
 * settings from the instance REST client and then the extension parameters, starts the cluster
 * node, and only then opens the caches. It then wires shared queues, cache accessors and
 * processors, including the read syncer, anomaly detector, batcher, normalized metric manager and
 * REST API. stop undoes this in roughly reverse order. A cluster/MID event listener can close data
 * streamers or stop the pipeline. init must run before start, and updateParameters relies on
 * fields that only a successful start assigns.
 */
package com.quavonia.metric;

import com.google.common.collect.Lists;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.buffer.BufferConfigManager;
import com.quavonia.metric.buffer.CoreBuffer;
import com.quavonia.metric.cache.AnomalyScoreCalculatorCache;
import com.quavonia.metric.cache.AnomalyScoreCalculatorCacheBySeries;
import com.quavonia.metric.cache.AnomalyScoreCalculatorInMemoryCache;
import com.quavonia.metric.cache.AnomalyScoreSettingsCache;
import com.quavonia.metric.cache.AnomalyScoreSettingsCacheBySeries;
import com.quavonia.metric.cache.AnomalyScoreSettingsInMemoryCache;
import com.quavonia.metric.cache.CacheAccessorBySeriesKey;
import com.quavonia.metric.cache.ChangeDetectorCache;
import com.quavonia.metric.cache.ChangeDetectorCacheBySeries;
import com.quavonia.metric.cache.ChangeDetectorInMemoryCache;
import com.quavonia.metric.cache.ChangeDetectorSettingsCache;
import com.quavonia.metric.cache.ChangeDetectorSettingsCacheBySeries;
import com.quavonia.metric.cache.ChangeDetectorSettingsInMemoryCache;
import com.quavonia.metric.cache.CiMetricModelCacheEntry;
import com.quavonia.metric.cache.CiToLastSentTimeCache;
import com.quavonia.metric.cache.EnabledMetricCache;
import com.quavonia.metric.cache.EnabledMetricCacheBySeries;
import com.quavonia.metric.cache.ICacheAccessor;
import com.quavonia.metric.cache.IgniteCacheAccesorBySeriesKey;
import com.quavonia.metric.cache.MetricCacheFactory;
import com.quavonia.metric.cache.MetricMaintRegistrationCache;
import com.quavonia.metric.cache.MetricRegistrationCacheFactory;
import com.quavonia.metric.cache.MetricSchemaCache;
import com.quavonia.metric.cache.MetricTypeCache;
import com.quavonia.metric.cache.SourceMetricTypeCache;
import com.quavonia.metric.cache.TimeSeriesCache;
import com.quavonia.metric.cache.TimeSeriesEntry;
import com.quavonia.metric.cache.TimeSeriesModelCache;
import com.quavonia.metric.cache.handler.MetricRegistrationCacheHandler;
import com.quavonia.metric.config.AnomalySettingsManager;
import com.quavonia.metric.config.MetricConfigRestUtil;
import com.quavonia.metric.event.PipelineShutdownEvent;
import com.quavonia.metric.processor.AnomalyDetector;
import com.quavonia.metric.processor.Batcher;
import com.quavonia.metric.processor.MetricRestServiceManager;
import com.quavonia.metric.processor.NormalizedMetricConsumer;
import com.quavonia.metric.processor.NormalizedMetricManager;
import com.quavonia.metric.processor.TimeSeriesModelStatus;
import com.quavonia.metric.processor.TimeSeriesReadSyncer;
import com.quavonia.metric.processor.TimeSeriesStore;
import com.quavonia.metric.queue.MetricQueueProvider;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.cluster.event.IgniteNodeStoppedEvent;
import com.quavonia.mid.cluster.event.IgniteNodeStoppingEvent;
import com.quavonia.mid.cluster.ignite.IgniteClusterManager;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MIDServerUpgradeFailedEvent;
import com.quavonia.mid.extension.ExtensionContextData;
import com.quavonia.mid.services.Events;
import com.snc.automation_common.integration.creds.ICredentialsProvider;
import com.snc.automation_common.mid.extension.api.AExtension;
import com.snc.automation_common.mid.extension.api.ExtensionContext;
import com.snc.automation_common.mid.extension.api.ExtensionIdentity;
import com.snc.automation_common.mid.extension.api.IExtensionExecutor;
import com.snc.automation_common.mid.extension.api.IMessageSender;
import com.snc.automation_common.mid.extension.api.InvalidExtensionException;
import com.snc.automation_common.mid.extension.api.InvalidExtensionParameterException;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ChangeDetectorSettings;
import com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.LocalLevelChangeDetector;
import com.snc.clotho.itom.metric.common.model.AnomalyConstants;
import com.snc.clotho.itom.metric.processor.AnomalyScoreCalculator;
import com.snc.clotho.itom.metric.processor.AnomalyScoreSettings;
import com.snc.sa.analytics.common.model.MetricException;
import com.snc.sa.analytics.common.util.ExtensionState;
import com.snc.sa.analytics.common.util.ModelCompatibilityUtil;
import com.snc.sa.analytics.common.util.TimeUtil;
import com.snc.sa.metric.common.model.SeriesKey;
import com.snc.sa.metric.common.model.read.ts.ModelSyncInfo;
import com.snc.sa.metric.config.MetricConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang.StringUtils;

/**
 * Lifecycle is init, then start, then any number of updateParameters calls, then stop; stop may
 * also be triggered by the cluster event handler or by a failed start.
 */
public class PipelineManager extends AExtension {
	private static final String AUTHOR = "Service Intelligence - Development";
	private static final String DESCRIPTION = "Collects metrics and detects anomalies";

	private static final String VERSION = "1.0.0.0";
	/**
	 * Exposed only through getShutdownTime; nothing else in this class reads it.
	 */
	private static final int SHUTDOWN_TIME = 60000;
	protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());
	/**
	 * Static and volatile so getState from any thread sees the latest phase. A normal run moves
	 * through UNKNOWN, STARTING, STARTED, STOPPING and STOPPED. A failed start sets ERROR, but the
	 * stop call that follows ends at STOPPED unless stop itself throws.
	 */
	private static volatile ExtensionState fState = ExtensionState.UNKNOWN;

	public static ExtensionState getState() {
		return fState;
	}

	/**
	 * Static handle to the most recently initialized instance; getSelf returns null until init has
	 * run.
	 */
	private static PipelineManager fSelf = null;

	private ExtensionContextData fCurrentContextData;

	private Config fConfig;

	List<NormalizedMetricConsumer> fNormalizedMetricConsumers = Lists.newArrayList();

	private IExtensionExecutor fExecutor;

	private IMessageSender fMsgSender;

	private MetricQueueProvider<ModelSyncInfo> fTimeSeriesReadSyncerQueue;

	private TimeSeriesReadSyncer fTimeSeriesReadSyncer;

	private Batcher fBatcher;

	private AnomalyDetector fAnomalyDetector;

	private MetricRestServiceManager fMetricRestServiceManager;

	private TimeSeriesStore fTimeSeriesStore;

	private MetricSchemaCache fMetricSchemaCache;

	private PerfMetricManager fPerfMetricManager;

	private CoreBuffer fBuffer;

	private TimeSeriesCache fTimeSeriesCache;

	private IgniteClusterManager fClusterManager;

	private MIDServerEventHandler fClusterNodeEventHandler;

	private MetricQueueProvider<String> fAnomalousCiQueue;

	private MetricQueueProvider<String> fCiBatcherQueue;

	@Override
	public void init(ExtensionContext context, IExtensionExecutor executor, ICredentialsProvider credentialsProvider,
			IMessageSender messageSender) {
		// The executor and message sender kept here are passed to every processor built in
		// startPipeline, so start must not run before init.
		super.init(context, executor, credentialsProvider, messageSender);

		fExecutor = executor;
		fMsgSender = messageSender;
		fSelf = this;
	}

	/**
	 * Performs no checks, so every parameter map passes.
	 */
	@Override
	public void testParameters(Map<String, String> parameters) throws InvalidExtensionParameterException {
	}

	@Override
	public void start(Map<String, String> parameters) throws InvalidExtensionParameterException {
		// Assigned before the try block because stop calls fClusterManager.stop() without a null
		// check, and stop is also the cleanup path when startup fails.
		fClusterManager = MIDServer.getSingleton(IgniteClusterManager.class);

		fCurrentContextData = new ExtensionContextData(parameters);
		fConfig = MetricFactory.getConfig();

		try {
			// Instance-side config is applied first and the extension's own parameters second;
			// keep this order if either source changes.
			MetricConfig mConfig = new MetricConfigRestUtil(MetricFactory.getInstanceRestClient()).prepareConfig();
			fConfig.updateConfig(mConfig);
			fConfig.updateConfig(fCurrentContextData);

			fState = ExtensionState.STARTING;
			startPipeline();
			fState = ExtensionState.STARTED;

		} catch (Throwable e) {
			fLog.error("Failed to start pipeline", e);
			fState = ExtensionState.ERROR;
			try {
				stop();
			} catch (Exception ex) {
				fLog.error("Error during stopping pipeline", ex);
			}

			// return error
			fLog.error("Failed to start pipeline", e);
			// The original throwable appears only through its toString in the message; it is not
			// attached as a cause.
			throw new InvalidExtensionParameterException(String.format("Failed to start pipeline, %s", e));
		}
	}

	@Override
	public void updateParameters(Map<String, String> parameters) throws InvalidExtensionParameterException {
		fCurrentContextData = new ExtensionContextData(parameters);
		fConfig.updateConfig(fCurrentContextData);
		fMetricRestServiceManager.updateParameters(fConfig.getRestListenerConfig());
		fMetricRestServiceManager.applyChange();
		applyQueueConfig();
	}

	@Override
	public ExtensionIdentity identify() throws InvalidExtensionException {
		return new ExtensionIdentity(getSysId(), AUTHOR, DESCRIPTION, VERSION);
	}

	@Override
	public Map<String, String> getCurrentParameters() {
		// Returns null instead of a parameter map.
		return null;
	}

	/**
	 * Null until init has run on some instance.
	 */
	public static PipelineManager getSelf() {
		return fSelf;
	}

	public Batcher getBatcher() {
		return fBatcher;
	}

	public long getShutdownTime() {
		return SHUTDOWN_TIME;
	}

	public String getSysId() {
		return getContext().getContextSysId();
	}

	@Override
	public void stop() {
		fLog.info("Stopping pipeline");
		// super.stop runs before the shutdown event fires, and the event fires before any cache is
		// closed. Listeners of PipelineShutdownEvent therefore get the 5000 ms sleep to finish
		// while caches are still open.
		fState = ExtensionState.STOPPING;
		super.stop();

		Events.fire(new PipelineShutdownEvent());

		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption; shutdown
			// continues anyway.
			Thread.currentThread().interrupt();
		}

		fLog.info("Closing cache instances");
		// Caches are closed before the cluster node is stopped, mirroring startPipeline, which
		// only initializes the cache factories after the node is running.
		MetricRegistrationCacheFactory.closeAll();
		MetricCacheFactory.closeAll();
		fLog.info("Closing cache instances completed");

		// The handler is unregistered and then nulled so that a later start can register a fresh
		// one; subscribeToCluserNodeEvents only registers when the field is null.
		unSubscribeToCluserNodeEvents();
		fClusterManager.stop();
		fClusterNodeEventHandler = null;

		// Null-checked because stop also runs after a startup failure that happened before the
		// REST manager was created.
		if (fMetricRestServiceManager != null) fMetricRestServiceManager.removeApi();
		// Cleared through the factory rather than fBuffer, so this works even when startPipeline
		// failed before assigning fBuffer.
		MetricFactory.getBuffer().clear();

		if (fPerfMetricManager != null) fPerfMetricManager.stop();

		fLog.info("Pipeline stopped");
		fState = ExtensionState.STOPPED;
	}

	private void startPipeline() throws InvalidExtensionParameterException {
		fLog.info("MID Metric Pipeline starting");
		// Queues are reset through the factory before anything is built, so items left from an
		// earlier run are not processed by the new processors.
		resetQueues();

		fPerfMetricManager = new PerfMetricManager(fConfig);
		fPerfMetricManager.clear();

		fBuffer = MetricFactory.getBuffer();

		new BufferConfigManager(fConfig);

		fTimeSeriesCache = MetricFactory.getTimeSeriesCache();
		// Needs fTimeSeriesCache assigned on the line above.
		applyCacheConfig();

		fCiBatcherQueue = MetricFactory.getCiBatcherQueue();
		fCiBatcherQueue.setQueueSize(fConfig.getQueueConfig().getCiBatcherQueueSize());
		fAnomalousCiQueue = MetricFactory.getAnomalousCiQueue();
		fAnomalousCiQueue.setQueueSize(fConfig.getQueueConfig().getAnomalousCiQueueSize());

		fClusterManager.start();

		// If the node is not running, this exception reaches the catch in start, which logs it and
		// calls stop.
		if (!fClusterManager.isRunning()) {
			throw new InvalidExtensionParameterException(
					"Operation metric Extension is stopped because cluster node is not running on the MID.");
		}

		// The cache factories and registration handler are initialized only after the cluster
		// check passed.
		MetricCacheFactory.init();
		MetricRegistrationCacheFactory.init();
		MetricRegistrationCacheHandler.getInstance().initialize(fConfig);

		fTimeSeriesStore = MetricFactory.getTimeSeriesStore();
		// The store must be initialized before the async model load below, because
		// storeInIgniteCache writes through fTimeSeriesStore.
		fTimeSeriesStore.init(fConfig);

		// Local models load on the executor so startup does not wait for them; the load runs
		// alongside the remaining setup. Any error that escapes is only logged.
		CompletableFuture.runAsync(() -> {
			loadLocalModelsToCache();
		}, fExecutor).exceptionally(error -> {
			fLog.error("Unexpected error on loading models to in-memory cache", error);
			return null;
		});

		fTimeSeriesReadSyncerQueue = MetricFactory.getTimeSeriesReadSyncerQueue();
		fTimeSeriesReadSyncerQueue.setQueueSize(fConfig.getTimeSeriesSyncerConfig().getTimeSeriesMaxReadQueueSize());
		fTimeSeriesReadSyncer = new TimeSeriesReadSyncer(fConfig, fMsgSender, fExecutor,
				MetricFactory.getInstanceRestClient(), MetricFactory.getTimeSeriesStore(),
				MetricFactory.getTimeSeriesReadSyncerQueue());
		// The syncer is started right away with its own queue, sized from the syncer config.
		execute(fTimeSeriesReadSyncer);

		fMetricSchemaCache = MetricFactory.getMetricSchemaCache();
		fMetricSchemaCache.syncMetricSchemaFromInstance();

		// Registration caches are looked up by table name and cast to their concrete types, so a
		// changed mapping in the factory fails here with a ClassCastException.
		MetricMaintRegistrationCache metricsMaintRegistrationCache = (MetricMaintRegistrationCache) MetricRegistrationCacheFactory
				.getMetricCache("em_impact_maint_ci");
		MetricTypeCache metricTypeCache = (MetricTypeCache) MetricRegistrationCacheFactory
				.getMetricCache("sa_metric_type");
		SourceMetricTypeCache sourceMetricTypeCache = (SourceMetricTypeCache) MetricRegistrationCacheFactory
				.getMetricCache("sa_source_metric_type");
		ICacheAccessor<?, SeriesKey, AnomalyScoreCalculator> anomalyScoreCalculatorProvider;
		ICacheAccessor<?, SeriesKey, AnomalyScoreSettings> anomalyScoreSettingsProvider;
		String anomalyScoreCacheType = fConfig.valueAsString("anomaly_score_cache_type");
		// A null or empty value, or "inMemory" in any case, selects the accessor that pairs the
		// by-series cache with an in-memory cache. Any other value selects the Ignite accessor
		// over the main and by-series caches. For example, "INMEMORY" takes the else branch and
		// "ignite" takes this one.
		if (!StringUtils.isEmpty(anomalyScoreCacheType) && !anomalyScoreCacheType.equalsIgnoreCase("inMemory")) {
			anomalyScoreCalculatorProvider = new IgniteCacheAccesorBySeriesKey<>(
					(AnomalyScoreCalculatorCache) MetricCacheFactory.getMetricCache("anomalyCalculators"),
					(AnomalyScoreCalculatorCacheBySeries) MetricCacheFactory
							.getMetricCache("anomalyCalculatorsBySeries"));
			anomalyScoreSettingsProvider = new IgniteCacheAccesorBySeriesKey<>(
					(AnomalyScoreSettingsCache) MetricCacheFactory.getMetricCache("anomalySettings"),
					(AnomalyScoreSettingsCacheBySeries) MetricCacheFactory
							.getMetricCache("anomalySettingsBySeries"));
		} else {
			anomalyScoreCalculatorProvider = new CacheAccessorBySeriesKey<>(
					(AnomalyScoreCalculatorCacheBySeries) MetricCacheFactory
							.getMetricCache("anomalyCalculatorsBySeries"),
					(AnomalyScoreCalculatorInMemoryCache) MetricCacheFactory
							.getMetricCache("anomalyCalculatorsBySeriesInMemory"));
			anomalyScoreSettingsProvider = new CacheAccessorBySeriesKey<>(
					(AnomalyScoreSettingsCacheBySeries) MetricCacheFactory
							.getMetricCache("anomalySettingsBySeries"),
					(AnomalyScoreSettingsInMemoryCache) MetricCacheFactory
							.getMetricCache("anomalySettingsBySeriesInMemory"));
		 
		}
		
		
		ICacheAccessor<?, SeriesKey, ChangeDetectorSettings> changeDetectorSettingsProvider;
		ICacheAccessor<?, SeriesKey, LocalLevelChangeDetector> changeDetectorProvider;
		String changeDetectorCacheType = fConfig.valueAsString("change_detector_cache_type");
		// Same selection rule as for anomaly scores, applied to change detector settings and
		// detectors through a separate config key.
		if (!StringUtils.isEmpty(changeDetectorCacheType) && !changeDetectorCacheType.equalsIgnoreCase("inMemory")) {
			changeDetectorSettingsProvider = new IgniteCacheAccesorBySeriesKey<>(
					(ChangeDetectorSettingsCache) MetricCacheFactory
							.getMetricCache("changeDetectorSettings"),
					(ChangeDetectorSettingsCacheBySeries) MetricCacheFactory
							.getMetricCache("changeDetectorSettingsBySeries"));
			changeDetectorProvider = new IgniteCacheAccesorBySeriesKey<>(
					(ChangeDetectorCache) MetricCacheFactory.getMetricCache("changeDetectors"),
					(ChangeDetectorCacheBySeries) MetricCacheFactory
							.getMetricCache("changeDetectorsBySeries"));
		} else {
			
			changeDetectorSettingsProvider = new CacheAccessorBySeriesKey<>((ChangeDetectorSettingsCacheBySeries) MetricCacheFactory
					.getMetricCache("changeDetectorSettingsBySeries"), 
					(ChangeDetectorSettingsInMemoryCache) MetricCacheFactory.getMetricCache("changeDetectorSettingsInMemory"));
			changeDetectorProvider = new CacheAccessorBySeriesKey<>(
					(ChangeDetectorCacheBySeries) MetricCacheFactory
					.getMetricCache("changeDetectorsBySeries"), 
					(ChangeDetectorInMemoryCache) MetricCacheFactory.getMetricCache("changeDetectorsInMemory"));
		}	
		// Enabled-metric flags always use the Ignite accessor, whatever the cache type settings
		// say.
		IgniteCacheAccesorBySeriesKey<Boolean> enabledMetricsFlagProvider = new IgniteCacheAccesorBySeriesKey<Boolean>(
				(EnabledMetricCache) MetricCacheFactory.getMetricCache("enabledMetrics"),
				(EnabledMetricCacheBySeries) MetricCacheFactory
						.getMetricCache("enabledMetricsBySeries"));
		// Gathers the four selectable providers, the enabled flags and the metric type caches into
		// one object for the anomaly detector.
		AnomalySettingsManager settingsManager = new AnomalySettingsManager(fConfig, anomalyScoreSettingsProvider,
				anomalyScoreCalculatorProvider, changeDetectorSettingsProvider, changeDetectorProvider,
				enabledMetricsFlagProvider, metricTypeCache, sourceMetricTypeCache, fExecutor);
		fAnomalyDetector = MetricFactory.getAnomalyDetector();
		// The detector and the batcher built below both receive fAnomalousCiQueue, which is the
		// shared link between them.
		fAnomalyDetector.initialize(fConfig, fMsgSender, fAnomalousCiQueue, fBuffer, fTimeSeriesStore,
				metricsMaintRegistrationCache, settingsManager);

		fBatcher = new Batcher(fConfig, fMsgSender, fAnomalousCiQueue, fCiBatcherQueue,
				MetricFactory.getInstanceRestClient(), fExecutor, fBuffer, fMetricSchemaCache,
				(CiToLastSentTimeCache) MetricCacheFactory.getMetricCache("ciToLastSentTime"));
		execute(fBatcher);

		NormalizedMetricManager normalizedMetricManager = MetricFactory.getNormalizedMetricManager();
		normalizedMetricManager.initialize(fConfig, fMsgSender, fExecutor);

		// Performance metrics start only after every processor is built.
		fPerfMetricManager.start();

		fMetricRestServiceManager = new MetricRestServiceManager(fConfig.getRestListenerConfig(), fMsgSender);
		// The API registered here is reconfigured by updateParameters and removed by stop.
		fMetricRestServiceManager.addApi();

		// Subscribed last, so cluster events fired during earlier startup steps reach no handler
		// of this class.
		subscribeToCluserNodeEvents();
		
		

		fLog.info("MID Metric Pipeline started");
	}

	/**
	 * For each model status held in the local time-series cache, this keeps the shared cache entry
	 * when it already has a model trained at or after the local one. Otherwise it copies the local
	 * entry across. For example, a cached trained time of 1000 against a local 900 is skipped,
	 * while a local 1200 is copied. Afterwards the local tables are truncated.
	 */
	private void loadLocalModelsToCache() {
		try {
			fLog.info("Loading local H2 models to cache");

			TimeSeriesModelCache timeSeriesModelCache = MetricFactory.getTimeSeriesModelCache();
			Map<SeriesKey, TimeSeriesModelStatus> statusMap = fTimeSeriesCache.getModelStatusMap();
			fLog.info("Found {} models on H2", statusMap.size());

			statusMap.forEach((key, status) -> {
				CiMetricModelCacheEntry cacheEntry = timeSeriesModelCache.get(key);

				// A missing cache entry, a missing model or a missing inner time-series model all
				// force a copy, regardless of trained times.
				if (cacheEntry != null && cacheEntry.getModel() != null
						&& cacheEntry.getModel().getTimeSeriesModel() != null
						&& cacheEntry.getTrainedTime() >= status.getTrainedTime()) {
					return;
				}

				TimeSeriesEntry entry = fTimeSeriesCache.getTimeSeries(key.getCiSysId(), key.getMetricTypeId());
				// A status with no readable local time series is skipped silently.
				if (entry != null) {
					storeInIgniteCache(entry);
				}
			});

			// Runs only after the whole loop completes. An exception escaping storeInIgniteCache
			// jumps to the catch below, leaving the remaining models uncopied and the tables
			// untruncated.
			fTimeSeriesCache.truncateTables();

			fLog.info("Completed loading local H2 models to cache");
		} catch (Exception ex) {
			fLog.error("Failed to load local models to in-memory cache", ex);
		}
	}

	private void subscribeToCluserNodeEvents() {
		// Idempotent: a second call while a handler is registered does nothing.
		if (fClusterNodeEventHandler == null) {
			fClusterNodeEventHandler = new MIDServerEventHandler();
			Events.registerListener(fClusterNodeEventHandler);
		}
	}

	private void unSubscribeToCluserNodeEvents() {
		// Does not null the field; stop does that after calling this.
		if (fClusterNodeEventHandler != null) {
			Events.unregisterListener(fClusterNodeEventHandler);
		}
	}

	private void applyCacheConfig() {
		Config.CacheConfig cacheConfig = fConfig.getCacheConfig();
		fTimeSeriesCache.setCacheSize(cacheConfig.getTimeSeriesCacheSizeKb());
	}

	private void applyQueueConfig() {
		// Reapplies all three queue sizes from the current config, which needs the fields that
		// startPipeline assigns.
		fTimeSeriesReadSyncerQueue
				.setQueueSize(fConfig.getTimeSeriesSyncerConfig().getTimeSeriesMaxReadQueueSize());
		fCiBatcherQueue.setQueueSize(fConfig.getQueueConfig().getCiBatcherQueueSize());
		fAnomalousCiQueue.setQueueSize(fConfig.getQueueConfig().getAnomalousCiQueueSize());
	}

	private void resetQueues() {
		// Goes through MetricFactory instead of the fields, because on the first start the fields
		// are still null.
		MetricFactory.getAnomalousCiQueue().resetQueue();
		MetricFactory.getCiBatcherQueue().resetQueue();
		MetricFactory.getTimeSeriesReadSyncerQueue().resetQueue();
		MetricFactory.getNormalizedMetricManager().resetQueues();
	}

	/**
	 * A stopping node only has its data streamers closed, and the pipeline keeps running. A failed
	 * MID upgrade or a stopped node sends an error message first and then stops the pipeline.
	 * Other event types are ignored.
	 */
	public final class MIDServerEventHandler implements IMIDServerEventListener {
		@Override
		public void onMIDServerEvent(AMIDServerEvent event) {
			if (event instanceof IgniteNodeStoppingEvent) {
				PipelineManager.this.closeIgniteDataSteamer();
			} else if (event instanceof MIDServerUpgradeFailedEvent) {
				PipelineManager.this.propogateMIDServerUpgradeFailedEvent();
				PipelineManager.this.stop();
			} else if (event instanceof IgniteNodeStoppedEvent) {
				PipelineManager.this.propogateClusterNodeStoppedEvent();
				PipelineManager.this.stop();
			}
		}
	}

	private void propogateClusterNodeStoppedEvent() {
		fMsgSender.sendErrorMessage(
				"Operation metric Extension was stopped because cluster node was stopped on the MID.");
	}

	private void propogateMIDServerUpgradeFailedEvent() {
		fMsgSender.sendErrorMessage("Operation metric Extension was stopped because MID failed to upgrade.");
	}

	private void closeIgniteDataSteamer() {
		fLog.info("Closing cache data streamers");
		// Both the metric cache factory and the registration cache factory are flushed.
		MetricCacheFactory.closeAllDataStreamer();
		MetricRegistrationCacheFactory.closeAllDataStreamer();
		fLog.info("Closing cache data streamers complete");
	}

	/**
	 * Turns the stored bytes into a time-series model and wraps it in a CompoundModel whose other
	 * two parts are null. It builds a cache entry with the local classifier, trained time and an
	 * expiration time, then writes it through the time-series store with a null second argument.
	 */
	private void storeInIgniteCache(TimeSeriesEntry h2Entry) {
		byte[] content = h2Entry.getContent();

		try {
			ITimeSeriesModel timeSeries = ModelCompatibilityUtil.toTimeSeries(content);
			String classifier = h2Entry.getClassifier();
			long trainedTime = h2Entry.getTrainedTime();

			CompoundModel compound = new CompoundModel(timeSeries, null, null);

			CiMetricModelCacheEntry newEntry = new CiMetricModelCacheEntry(classifier, trainedTime, compound,
					getExpirationTime(timeSeries));

			fTimeSeriesStore.writeModel(h2Entry.getCiSysId(), null, h2Entry.getMetricTypeId(), newEntry);
		} catch (MetricException ex) {
			fLog.warn("Could not transfer model for CI {}, metric {} from H2 to Ignite cache: {}",
					h2Entry.getCiSysId(), h2Entry.getMetricTypeId(), ex);
		}
	}

	/**
	 * With a model, expiration equals its horizon time regardless of the current time. With a null
	 * model, it is the current time plus the default expiration constant.
	 */
	private long getExpirationTime(ITimeSeriesModel timeSeries) {
		return timeSeries == null
				? TimeUtil.getCurrentTime() + AnomalyConstants.MODEL_DEFAULT_EXPIRATION_TIME_MS
				: timeSeries.getHorizonTime();
	}
}
