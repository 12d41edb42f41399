/*
 * Checks that a TimeSeriesCache whose one-connection pool is exhausted reports size -1, and
 * reports 0 for the empty time_series table once the connection is free.
 */
package com.quavonia.metric.cache.db;

import static org.junit.Assert.assertEquals;

import com.quavonia.metric.cache.TimeSeriesCache;

import java.sql.Connection;

import org.junit.Test;

public class H2DatabaseTest {

    @Test
    public void aCacheWithNoFreeConnectionReportsNoSize() throws Exception {
        H2Database database = new H2Database("poolTest", TimeSeriesCache.SCHEMA_FILE_NAME, true);
        database.setMaxPoolConections(1);
        database.setConnectionLoginTimeout(1);
        TimeSeriesCache cache = new TimeSeriesCache(database);
        try (Connection held = database.getConnection()) {
            // While held is open, the pool has no connection left, and the one-second login
            // timeout ends the wait.
            assertEquals(-1, cache.getSize("time_series"));
        }
        assertEquals(0, cache.getSize("time_series"));
    }
}
