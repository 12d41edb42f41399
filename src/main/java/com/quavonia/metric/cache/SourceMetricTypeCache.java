/*
 * Caches source metric type records keyed by source, metric type and monitored object type, each
 * parsed from a JSON row. It notifies registered listeners when a record's anomaly detection
 * action level changes. insertOrUpdateRecord reads the old level before put so it can compare the
 * two. insertUsingStreamer writes through the streamer and skips the comparison, so it never
 * notifies listeners. getSourceMetricTypes scans the whole cache with a case-insensitive filter on
 * source.
 */
package com.quavonia.metric.cache;

import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.quavonia.metric.cache.model.SourceMetricTypeCacheEntry;
import com.quavonia.metric.cache.model.SourceMetricTypeKey;
import com.quavonia.metric.config.IADActionUpdateListener;
import com.snc.sa.metric.common.model.AnomalyDetectionActionLevel;

import java.util.List;

import javax.cache.Cache;

import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.lang.IgniteBiPredicate;
import org.json.JSONObject;

public class SourceMetricTypeCache extends MetricRegistrationGenericCache<SourceMetricTypeKey, SourceMetricTypeCacheEntry> {

  /**
   * Listeners are called in registration order, and a listener registered twice is called twice.
   */
  private List<IADActionUpdateListener> listeners = Lists.newArrayList();

  public SourceMetricTypeCache(String tableName) {
    super(tableName);
  }

  public SourceMetricTypeCache(String tableName, boolean initialize) {
    super(tableName, initialize);
  }

  @Override
  public void insertOrUpdateRecord(JSONObject jsonData) {
    SourceMetricTypeCacheEntry sourceMetricType = parseSourceMetricType(jsonData);
    SourceMetricTypeKey key = new SourceMetricTypeKey(sourceMetricType.getSource(), sourceMetricType.getType(),
                                                      sourceMetricType.getMonitoredObjType());

    // UNKNOWN stands for "no previous record", so a first insert notifies nobody. A stored record
    // whose level was itself UNKNOWN also notifies nobody when it changes.
    AnomalyDetectionActionLevel oldADAction = AnomalyDetectionActionLevel.UNKNOWN;
    if (this.containsKey(key)) {
      oldADAction = get(key).getAnomalyDetectionActionLevel();
    }

    this.put(key, sourceMetricType);
    // For example, if a key is stored with level A and then updated with level B, every listener
    // receives (key, A, B). Re-sending A leaves the listeners untouched.
    if (oldADAction != AnomalyDetectionActionLevel.UNKNOWN && oldADAction != sourceMetricType.getAnomalyDetectionActionLevel()) {
      for (IADActionUpdateListener l : listeners) {
        l.onAdActionUpdate(key, oldADAction, sourceMetricType.getAnomalyDetectionActionLevel());
      }
    }
  }

  @Override
  public void insertUsingStreamer(JSONObject jsonData) {
    SourceMetricTypeCacheEntry sourceMetricType = parseSourceMetricType(jsonData);
    SourceMetricTypeKey key = new SourceMetricTypeKey(sourceMetricType.getSource(), sourceMetricType.getType(),
                                                      sourceMetricType.getMonitoredObjType());
    // The old level is never looked up here, so records loaded this way trigger no listener calls.
    this.addToStream(key, sourceMetricType);
  }

  public SourceMetricTypeCacheEntry getSourceMetricType(String source, String metricType, String monitoredObject) {
    SourceMetricTypeKey key = new SourceMetricTypeKey(source, metricType, monitoredObject);
    return this.get(key);
  }

  public void registerForADActionUpdate(IADActionUpdateListener listener) {
    listeners.add(listener);
  }

  public List<SourceMetricTypeCacheEntry> getSourceMetricTypes(final String source) {

    List<SourceMetricTypeCacheEntry> list = Lists.newArrayList();
    ScanQuery<SourceMetricTypeKey, SourceMetricTypeCacheEntry> scan = new ScanQuery<>(
        new IgniteBiPredicate<SourceMetricTypeKey, SourceMetricTypeCacheEntry>() {
          @Override
          public boolean apply(SourceMetricTypeKey key, SourceMetricTypeCacheEntry result) {
            // The filter compares case-insensitively, so a source argument "abc" also matches keys
            // whose source is "ABC".
            return key.getSource().equalsIgnoreCase(source);
          }
        });

    // getAll loads every matching entry into memory at once, so a large source returns one large
    // list.
    List<Cache.Entry<SourceMetricTypeKey, SourceMetricTypeCacheEntry>> cacheEntries = this.getCache().query(scan).getAll();

    for (Cache.Entry<SourceMetricTypeKey, SourceMetricTypeCacheEntry> entry : cacheEntries) {
      list.add(entry.getValue());
    }

    return list;
  }

  private SourceMetricTypeCacheEntry parseSourceMetricType(JSONObject jsonObj) {
    // Only the exact string "1" counts as active; any other value, or a missing field, yields
    // false.
    Boolean isActive = false;
    String active = jsonObj.optString("active");
    if (StringUtil.notNil(active) && active.equals("1")) {
      isActive = true;
    }
    // optString returns an empty string for a missing field, so absent fields reach the entry as
    // empty strings rather than null.
    String sysId = jsonObj.optString("sys_id");
    String type = jsonObj.optString("source_metric_type");
    String source = jsonObj.optString("source");
    String monObjType = jsonObj.optString("monitored_obj_type");
    String adActionLevel = jsonObj.optString("anomaly_detection_action_level");
    return new SourceMetricTypeCacheEntry(source, isActive, type, monObjType, sysId, adActionLevel);
  }

}
