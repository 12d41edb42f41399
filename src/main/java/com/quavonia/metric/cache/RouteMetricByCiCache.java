/*
 * Routes each incoming time-series point to the node where it gets written to the metric buffer
 * and enqueued on the normalized metric manager. addData first checks that the pipeline is
 * STARTED. If the CI type cache holds the point's CI sys id as a primary entry on this node,
 * addData processes the point directly. Otherwise it calls addToStream, and the streamer's
 * receiver wraps MetricProcessor in a StreamTransformer so the same two steps run on the receiving
 * node. Cache and streamer settings are read from MetricFactory configuration, each with a
 * default.
 */
package com.quavonia.metric.cache;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.PipelineManager;
import com.quavonia.metric.buffer.TsPoint;
import com.quavonia.mid.cluster.cache.IgniteBaseCache;
import com.snc.sa.analytics.common.util.ExtensionState;

import javax.cache.CacheException;
import javax.cache.processor.EntryProcessorException;
import javax.cache.processor.MutableEntry;

import org.apache.ignite.IgniteDataStreamerTimeoutException;
import org.apache.ignite.IgniteInterruptedException;
import org.apache.ignite.cache.CacheEntryProcessor;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.stream.StreamReceiver;
import org.apache.ignite.stream.StreamTransformer;

public class RouteMetricByCiCache extends IgniteBaseCache<TsPoint, TsPoint> {

  
  protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

  public RouteMetricByCiCache() {
    super("routeMetricsByCi");
  }

  @Override
  protected CacheConfiguration<TsPoint, TsPoint> getCacheConfiguration() {
    CacheConfiguration<TsPoint, TsPoint> metricsByCiCfg = new CacheConfiguration<TsPoint, TsPoint>();
    
    // With copy-on-read off, reads may hand back the stored instance itself, so callers must not
    // mutate returned values.
    metricsByCiCfg.setCopyOnRead(false);

    // Defaults to true; when the flag is false the setter is not called, so Ignite's own on-heap
    // default applies.
    boolean onHeap = MetricFactory.getConfig().valueAsBoolean("ignite_cache_on_heap_enabled", true);
    if (onHeap) {
      metricsByCiCfg.setOnheapCacheEnabled(true);
    }

    // With the flag off, the write synchronization mode is left at Ignite's default.
    boolean cacheUpdateSync = MetricFactory.getConfig().valueAsBoolean("ignite_cache_write_sync", true);
    if (cacheUpdateSync) {
      metricsByCiCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC); //Be aware of the performance cost between FULL_SYNC vs PRIMARY_SYNC
    }

    boolean collectCacheStatistics = MetricFactory.getConfig().valueAsBoolean("collect_ignite_cache_statistics", false);
    if (collectCacheStatistics) {
      metricsByCiCfg.setStatisticsEnabled(true);
    }

    return metricsByCiCfg;
  }

  @Override
  protected void setStreamerProperties() {
    // Flush frequency is in milliseconds, so the default of 1000 flushes buffered points at least
    // once a second.
    fStreamer.autoFlushFrequency(MetricFactory.getConfig().valueAsInteger("ignite_data_streamer_flush_frequency", 1000));
    // The value -1 means "not configured"; perNodeParallelOperations is then left at the
    // streamer's default.
    int thread_count = MetricFactory.getConfig().valueAsInteger("ignite_data_streamer_thread_count", -1);
    if (thread_count != -1) {
      fStreamer.perNodeParallelOperations(thread_count);
    }
    // The default is 100 * 1024 = 102400 entries buffered per node before a batch is sent.
    fStreamer.perNodeBufferSize(MetricFactory.getConfig().valueAsInteger("ignite_data_streamer_buffer_size", 100 * 1024));
  }

  @Override
  public void addData(TsPoint metric) {
    try {
      // If the pipeline is in any state other than STARTED, the point is dropped without a log
      // entry.
      if (PipelineManager.getState() == ExtensionState.STARTED) {
        // If the CI type is held locally as primary, process the metric here instead of going through the streamer
        if (MetricCacheFactory.getCiTypeCache().localPeek(metric.getCiSysId(), CachePeekMode.PRIMARY) != null) {
          // Buffer write comes before the enqueue, the same order MetricProcessorImpl uses on the
          // streamed path.
          MetricFactory.getBuffer().writeMetricValue(metric);
          MetricFactory.getNormalizedMetricManager().enqueue(metric);
        } else {  
          // Otherwise hand the metric to the data streamer
          addToStream(metric, null);
        }
      }
    } catch (CacheException | IgniteInterruptedException | IllegalStateException | IgniteDataStreamerTimeoutException e) {
      // Only these four exception types are logged and swallowed, and the point is lost; any other
      // runtime exception reaches the caller.
      fLog.error("Failed to put metric to metricByCi cache", e);
    }
  }

  @Override
  protected StreamReceiver<TsPoint, TsPoint> getDataStreamerReceiver() {
    // StreamTransformer runs the processor through an entry invoke on the node that owns the key,
    // and the key here is the TsPoint itself.
    return StreamTransformer.from(new MetricProcessor());
  }

  /**
   * Declared static so an instance can be shipped to other nodes without dragging an outer
   * RouteMetricByCiCache along.
   */
  private static class MetricProcessor implements CacheEntryProcessor<TsPoint, TsPoint, Object> {
    @Override
    public Object process(MutableEntry<TsPoint, TsPoint> entry, Object... arguments) throws EntryProcessorException {
      // Create nested class instance; Used with key-value stored in the cache
      MetricProcessorImpl impl = new MetricProcessorImpl();
      // Always returns null, so the invoke result carries no information back to the streamer.
      return impl.process(entry, arguments);
    }
  }

  private static class MetricProcessorImpl {
    protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

    public Object process(MutableEntry<TsPoint, TsPoint> entry, Object... arguments) throws EntryProcessorException {
      if (PipelineManager.getState() == ExtensionState.STARTED) {
        // The point travels as the entry key; the entry value is neither read nor set here.
        TsPoint metric = entry.getKey();
        // Write the metric to the buffer and queue it for normalization
        MetricFactory.getBuffer().writeMetricValue(metric);
        MetricFactory.getNormalizedMetricManager().enqueue(metric);

        return null;
      } else {
        // Logged once per streamed point, so a burst arriving before startup produces one error
        // line per dropped point.
        fLog.error("Streamer received data on the node before pipeline is fully started, dropping data till pipeline is started.");
        return null;
      }
    }
  }
}
