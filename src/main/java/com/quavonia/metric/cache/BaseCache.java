/*
 * Provides shared maintenance for caches held in the H2Database field fDatabase, which this class
 * reads but never assigns: age-based row deletion, row counts, truncation, and pass-through
 * settings for cache size and connection pooling. Each database method opens its own connection
 * and closes it with try-with-resources, logging SQLExceptions instead of throwing them.
 * Construction registers a pipeline-event listener, and a PipelineShutdownEvent runs shutdown.
 */
package com.quavonia.metric.cache;

import com.google.common.base.Preconditions;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.cache.db.H2Database;
import com.quavonia.metric.event.PipelineShutdownEvent;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.services.Events;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

/**
 * Generic cache functionality backed by an H2 database.
 */
public abstract class BaseCache {

    private AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

    protected H2Database fDatabase;

    public abstract String getDatabaseId();

    public abstract void truncateTables();
    
	/**
	 * Column compared against the cutoff time in cleanupTable, so it must hold values comparable
	 * with a SQL timestamp.
	 */
	protected abstract String getTimeKeyForCleanup();

	public abstract void setCleanupTask(Map<String, Integer> table2DataRetentionTime, int cleanupIntervalMinutes);    
    
    public void setCacheSize(int size) {
    	// Negative sizes fail with IllegalArgumentException before reaching the database.
    	Preconditions.checkArgument(size >= 0);
    	fDatabase.setCacheSize(size);
    }

	protected void cleanupTable(String tableName, int maxTimeInMinutes) {
		String timeKey = getTimeKeyForCleanup();
		// The 60L makes the product long, so large retentions do not overflow int; for example 30
		// minutes gives a cutoff of now minus 1,800,000 ms, and rows at or before it are deleted.
		long time = System.currentTimeMillis() - maxTimeInMinutes * 60L * 1000;
		Timestamp timestamp = new Timestamp(time);

		int rowsDeleted = 0;
		
		String queryDelete = String.format("delete from %s where  %s <= ?", tableName,  timeKey);
		fLog.debug("{} {}", queryDelete, time);
		try (Connection connection = fDatabase.getConnection();
				PreparedStatement statement = connection.prepareStatement(queryDelete)) {
			statement.setTimestamp(1, timestamp);
			rowsDeleted = statement.executeUpdate();
		} catch (SQLException e) {
			fLog.error(String.format("Failed to do cleanup on %s table in H2 cache %s", tableName, e));
		}
		// On failure rowsDeleted stays 0, so this line then reports zero deletions.
		fLog.debug("Rows deleted for {}: {}", tableName, rowsDeleted);
	}

    /**
     * Returns the count from the first result row, or -1 when the query fails or yields no row.
     */
    public int getSize(String tableName) {
    	try (Connection connection = fDatabase.getConnection();
    			Statement stmt = connection.createStatement();) {
    		try (ResultSet rs = stmt.executeQuery("select count(*) from " + tableName);) {
	    		while(rs.next())
	    		{
	    			return rs.getInt(1);
	    		}
    		}
    	}catch (SQLException e) {
    		fLog.error("error reading size", e);
    	}
    	
    	return -1;
    }

    /**
     * Clears just the data in this cache, but does not delete the actual table
     */
    public void clear(String tableName) {
        truncate(tableName);
    }

    public void truncate(String tableName) {
        try (Connection connection = fDatabase.getConnection();
             PreparedStatement ps = connection.prepareStatement("truncate table " + tableName);) {
            ps.executeUpdate();
            fLog.info("Truncate {} table", tableName);
        } catch (SQLException e) {
            fLog.error("Error truncating {} table in H2 cache", tableName, e);
        }
    }

    /**
     * Closes the database first, then unregisters and drops the handler so a later
     * subscribeToPipelineEvents call creates a fresh one.
     */
    public void shutdown() {
        fDatabase.shutdown();
        unSubscribeToPipelineEvents();
        fShutdownHandler = null;
    }

    public BaseCache() {
        subscribeToPipelineEvents();
    }

    /**
     * subscribeToPipelineEvents registers only while this is null, and only shutdown resets it.
     */
    private PipelineShutdownEventHandler fShutdownHandler;

    public void subscribeToPipelineEvents() {
        if (fShutdownHandler == null) {
            fShutdownHandler = new PipelineShutdownEventHandler();
            Events.registerListener(fShutdownHandler);
        }
    }

    public void unSubscribeToPipelineEvents() {
        if (fShutdownHandler != null) Events.unregisterListener(fShutdownHandler);
    }

    public final class PipelineShutdownEventHandler implements IMIDServerEventListener {
        @Override
        public void onMIDServerEvent(AMIDServerEvent event) {
            // Other event types are ignored.
            if (event instanceof PipelineShutdownEvent) {
                unSubscribeToPipelineEvents();
                shutdown();
            }
        }
    }

    public void setMaxPoolConections(int connections) {
        fDatabase.setMaxPoolConections(connections);
    }

    public int getMaxPoolConnections() {
        return fDatabase.getMaxPoolConnections();
    }

    public void setConnectionLoginTimeout(int timeoutSeconds){
        fDatabase.setConnectionLoginTimeout(timeoutSeconds);
    }

    public int getConnectionLoginTimeout(){
        return fDatabase.getConnectionLoginTimeout();
    }
}
