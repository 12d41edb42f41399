/*
 * Declares the remote calls that supply table records, record counts and changed entries as
 * strings.
 */
package com.quavonia.metric.cache.handler;

public interface ProcessorCaller {
    String getLatestEntries(String tableName, long earliestUpdateTimeMillis);
    String getRecordCount(String tableName);
    String getEntries(String tableName, int offset, int limit);
}
