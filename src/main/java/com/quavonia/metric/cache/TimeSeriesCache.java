/*
 * Reads trained time-series models from the time_series table of an H2 database and schedules
 * retention cleanup of its tables. getTimeSeries loads one row, content bytes included, for a CI
 * and metric type. getModelStatusMap loads every row except content into a map of model statuses.
 * setCleanupTask replaces the retention map and, for a positive interval, registers cleanupTables
 * as a scheduled job that calls cleanupTable once per map entry. SQL errors are logged rather than
 * thrown.
 */
package com.quavonia.metric.cache;

import com.glide.util.StringUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.cache.db.H2Database;
import com.quavonia.metric.processor.TimeSeriesModelStatus;
import com.snc.clotho.itom.analytics.common.stats.timeseries.TimeSeriesClass;
import com.snc.sa.metric.common.model.SeriesKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

public class TimeSeriesCache extends BaseCache {
  public static final String DATABASE_ID = "TimeSeriesCache";
  /**
   * Evaluates to "TimeSeriesCache.schema.sql".
   */
  public static final String SCHEMA_FILE_NAME = DATABASE_ID + ".schema.sql";

  /**
   * Bind order is fixed: parameter 1 is the CI and parameter 2 is the metric type.
   */
  private final static String SELECT_TS_PER_CI_METRIC_STATEMENT = "SELECT " + TimeSeriesTableModel.CI + ", " + TimeSeriesTableModel.METRIC_TYPE + ", " + TimeSeriesTableModel.CLASSIFIER + ", "
      + TimeSeriesTableModel.CONTENT + ", " + TimeSeriesTableModel.UPDATE_TIME + " FROM " + TimeSeriesTableModel.TABLE_NAME + " WHERE " + TimeSeriesTableModel.CI + " = ? AND " + TimeSeriesTableModel.METRIC_TYPE + " = ?";
  /**
   * Leaves out the content column, so the full-table scan does not load model bytes.
   */
  private final static String SELECT_TS_STATEMENT = "SELECT " + TimeSeriesTableModel.CI + ", " + TimeSeriesTableModel.METRIC_TYPE + ", " + TimeSeriesTableModel.CLASSIFIER + ", " + TimeSeriesTableModel.UPDATE_TIME + " FROM "
      + TimeSeriesTableModel.TABLE_NAME;

  public final class TimeSeriesTableModel {
    public static final String TABLE_NAME = "time_series";
    public static final String CI = "ci";
    public static final String METRIC_TYPE = "metric_type";
    public static final String CLASSIFIER = "classifier";
    public static final String CONTENT = "content";
    public static final String UPDATE_TIME = "update_time";
  }

  private AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

  /**
   * Concurrent map, written by setCleanupTask and read by the scheduled cleanup job; each value is
   * passed to cleanupTable unchanged.
   */
  private Map<String, Integer> fTableToRetentionTimeMap = Maps.newConcurrentMap();

  public TimeSeriesCache(H2Database database) {
    Preconditions.checkArgument(database != null);
    // fDatabase is inherited from BaseCache, and every query below opens its own connection from
    // it.
    fDatabase = database;
  }

  public TimeSeriesEntry getTimeSeries(String ciSysId, String metricTypeId) {
    Preconditions.checkArgument(StringUtil.notNil(ciSysId));
    Preconditions.checkArgument(StringUtil.notNil(metricTypeId));

    TimeSeriesEntry entryPerCiMetric = null;
    try (Connection con = fDatabase.getConnection(); PreparedStatement ps = con.prepareStatement(SELECT_TS_PER_CI_METRIC_STATEMENT)) {
      ps.setString(1, ciSysId);
      ps.setString(2, metricTypeId);

      try (ResultSet rs = ps.executeQuery()) {
        // Only the first matching row is used. The resource id stays null because the table has no
        // column for it.
        if (rs.next()) {
          String classifier = rs.getString(TimeSeriesTableModel.CLASSIFIER);
          // The timestamp becomes epoch milliseconds. TimeSeriesEntry requires this value to be
          // above 0 and the classifier to pass StringUtil.notNil, otherwise it throws
          // IllegalArgumentException.
          long trainedTime = rs.getTimestamp(TimeSeriesTableModel.UPDATE_TIME).getTime();
          byte[] content = rs.getBytes(TimeSeriesTableModel.CONTENT);

          entryPerCiMetric = new TimeSeriesEntry(ciSysId, null, metricTypeId, classifier, trainedTime, content);
        }
      }
    } catch (SQLException sqlException) {
      // On error the method returns null, which callers cannot tell apart from "no row".
      fLog.error("Failed querying time series entry, ciSysId: {}, metricTypeId: {}: {}", ciSysId, metricTypeId, sqlException);
    }

    return entryPerCiMetric;
  }

  public Map<SeriesKey, TimeSeriesModelStatus> getModelStatusMap() {
    Map<SeriesKey, TimeSeriesModelStatus> modelStatusMap = Maps.newConcurrentMap();
    try (Connection con = fDatabase.getConnection(); PreparedStatement ps = con.prepareStatement(SELECT_TS_STATEMENT)) {
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String ciSysId = rs.getString(TimeSeriesTableModel.CI);
          String metricTypeId = rs.getString(TimeSeriesTableModel.METRIC_TYPE);
          String resourceId = null; // not stored in the time series table

          String classifier = rs.getString(TimeSeriesTableModel.CLASSIFIER);
          // The classifier is upper-cased to match an enum constant name, so "foo" becomes FOO. A
          // name with no matching constant throws IllegalArgumentException, which the SQLException
          // handler does not catch.
          TimeSeriesClass.DataType dataType = TimeSeriesClass.DataType.valueOf(classifier.toUpperCase());
          Timestamp updateTime = rs.getTimestamp(TimeSeriesTableModel.UPDATE_TIME);
          long trainedTime = updateTime.getTime();
          SeriesKey key = new SeriesKey(ciSysId, resourceId, metricTypeId);
          TimeSeriesModelStatus modelStatus = new TimeSeriesModelStatus(trainedTime, 0l, dataType);
          // Every key has a null resource id, so a later row with the same CI and metric type
          // overwrites an earlier one.
          modelStatusMap.put(key, modelStatus);

        }
      }
    } catch (SQLException sqlException) {
      // Rows read before the failure stay in the returned map, so the result can be partial.
      fLog.error("failed querying model status", sqlException);
    }
    return modelStatusMap;
  }

  @Override
  protected String getTimeKeyForCleanup() {
    // Column name the base class uses for time-based cleanup; unquoted identifiers in H2 match
    // case-insensitively.
    return "UPDATE_TIME";
  }

  @Override
  public void setCleanupTask(Map<String, Integer> tableToRetentionTimeMap, int cleanupTaskIntervalInMins) {
    // Clearing first means tables left out of the new map are no longer cleaned.
    fTableToRetentionTimeMap.clear();
    fTableToRetentionTimeMap.putAll(tableToRetentionTimeMap);

    // With an interval of 0 or less the map is still replaced but no job is scheduled;
    // cleanupTables can still be called directly.
    if (cleanupTaskIntervalInMins > 0) {
      fDatabase.setScheduledJob(DATABASE_ID, cleanupTaskIntervalInMins, this::cleanupTables);
    }
  }

  public void cleanupTables() {
    fTableToRetentionTimeMap.forEach((tableName, maxRows) -> cleanupTable(tableName, maxRows));
  }

  @Override
  public void truncateTables() {
    // Only the time_series table is truncated.
    truncate(TimeSeriesTableModel.TABLE_NAME);
  }

  @Override
  public String getDatabaseId() {
    return DATABASE_ID;
  }
}
