/*
 * Wraps an embedded H2 database, held in memory or in a work-directory file, behind a JDBC
 * connection pool, and runs named periodic jobs against it. The constructor builds the JDBC URL,
 * creates the pool and runs a schema resource on one pooled connection, so the database is ready
 * once construction returns. Callers borrow connections through getConnection and close them to
 * hand them back. All jobs share one lazily created Timer, and shutdown cancels them and drops
 * that timer.
 */
package com.quavonia.metric.cache.db;

import com.glide.util.StringUtil;
import com.google.common.base.Preconditions;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.mid.services.FileSystem;
import com.snc.sa.analytics.common.model.AnalyticsFatalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * H2 embedded database with a connection pool and scheduled jobs
 * 
 */
public class H2Database {

	private static final String JDBC_PERSISTED_ON_FILE_URL_PREFIX = "jdbc:h2:file:";
	private static final String JDBC_IN_MEMORY_URL_PREFIX = "jdbc:h2:mem:";

	private static final String DB_DIR = "h2";

	/**
	 * DB_CLOSE_DELAY=-1 keeps the database open until the JVM exits even when no connection is
	 * open, which an in-memory database needs to keep its data between pooled connections;
	 * MVCC=TRUE turns on multi-version concurrency.
	 */
	private static final String JDBC_H2_SETTINGS = ";DB_CLOSE_DELAY=-1;MVCC=TRUE";

	private static final String USERNAME = "sa";
	private static final String PASSWORD = "";

	private JdbcConnectionPool fPool;
	private String fDatabaseId;
	private boolean fInMemory = false;
	private Timer fTimer;
	/**
	 * Holds the current task for each job name, so a later setScheduledJob with the same name
	 * cancels the earlier task.
	 */
	private HashMap<String, TimerTask> fNameToTaskMap = new HashMap<String, TimerTask>();

	private AnalyticsLog fLog;

	public H2Database(String databaseId, String schemaName) {
		this(databaseId, schemaName, false);
	}

	public H2Database(String databaseId, String schemaName, boolean inMemory) {
		this.fLog = AnalyticsLog.getLogger(this.getClass());
		Preconditions.checkArgument(StringUtil.notNil(databaseId));
		Preconditions.checkArgument(StringUtil.notNil(schemaName));
		fDatabaseId = databaseId;
		fInMemory = inMemory;

		// createJdbcUrl reads fDatabaseId and fInMemory, so both must be assigned first.
		String jdbcUrl = createJdbcUrl();

		this.fPool = JdbcConnectionPool.create(jdbcUrl, USERNAME, PASSWORD);
		try (Connection con = getConnection()) {

			createSchema(con, schemaName);

		} catch (SQLException e) {
			String error = String.format(
					"SQL exception during initialization, databaseId: %s, schemaName: %s",
					databaseId, schemaName);
			fLog.error(error, e);
			// Only a failure to open or close this first connection reaches here, because
			// createSchema logs statement errors itself; it is logged and rethrown as
			// AnalyticsFatalException.
			throw new AnalyticsFatalException(error, e);
		}
	}
	 
	private String createJdbcUrl() {
		String h2JdbcUrl = "";
		/**
		 * In-memory alternative to the file based persisted db
		 */
		if (fInMemory) {
			// For example, id metrics gives jdbc:h2:mem:metrics;DB_CLOSE_DELAY=-1;MVCC=TRUE.
			h2JdbcUrl = String.format("%s%s%s", JDBC_IN_MEMORY_URL_PREFIX, fDatabaseId, JDBC_H2_SETTINGS);
		} else {
			// The file URL uses the absolute path of the work file resolved from DB_DIR and the
			// database id.
			File path = FileSystem.get().getWorkFile(DB_DIR, fDatabaseId);
			h2JdbcUrl = String.format("%s%s%s", JDBC_PERSISTED_ON_FILE_URL_PREFIX, path.getAbsolutePath(), JDBC_H2_SETTINGS);
			
		}
		
		fLog.info("Using H2 jdbc url: {}", h2JdbcUrl);
		
		return h2JdbcUrl;
	}

	private boolean createSchema(Connection con, String schemaName) {
		// Each line of the classpath resource runs as a separate statement, so a statement must
		// fit on one line; a failing line is logged and skipped and the rest still run.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				getClass().getClassLoader().getResourceAsStream(schemaName)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				try (Statement statement = con.createStatement()) {
					statement.execute(line);
				} catch (SQLException sqlException) {
					fLog.error(String.format("Failed executing sql line: %s", line), sqlException);
				}
			}

			// Returns true even when some lines failed, and false only when reading the resource
			// throws IOException.
			return true;
		} catch (IOException e) {
			fLog.error(String.format("Failed creating schema, schemaName: %s", schemaName), e);
			return false;
		}
	}

	/**
	 * @param size max cache size
	 */
	public void setCacheSize( int size ) {
		try ( Connection con = getConnection() ) {
			try ( PreparedStatement ps = 
				con.prepareStatement( "SET CACHE_SIZE ?" ) ) {
				ps.setInt( 1, size );
				ps.executeUpdate();
				fLog.info( "set cache_size: {} for database: {} succeeded.", size, getDatabaseId() );
			}
		} catch (SQLException e) {
			fLog.error( "failed set cache_size", e );
		}
	}

	public Connection getConnection() throws SQLException {
		Connection connection = null;
		try {
			connection = fPool.getConnection();
			// Auto-commit is set on every borrowed connection, so each statement commits on its
			// own unless a caller turns it off.
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			fLog.error(
				String.format(
					"SQL exception during JdbcConnectionPool.getConnection, fDatabaseId: %s",
					fDatabaseId)
				, e);
			throw e;
		}
		return connection;
	}
	
	public void setScheduledJob(String name, int cleanupTaskIntervalInMinutes,
			Runnable runnable) {
		if (this.fTimer == null) {
			fTimer = new Timer("H2CleanupThread" + fDatabaseId, true);
		}

		if (fNameToTaskMap.containsKey(name)) {
			TimerTask task = fNameToTaskMap.get(name);
			if (task != null)
				task.cancel();
			fLog.debug("Task canceled: {}", name);
		} 
		
		// The wrapper catches every Throwable because an exception escaping a TimerTask would end
		// the shared Timer thread and stop every other job.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable e) {
					fLog.error("Error performing task: {}", name, e);
				}
			}
		};
		// Delay and period are equal, so the first run comes one full interval after scheduling; 5
		// minutes gives 300000 ms.
		long interval = cleanupTaskIntervalInMinutes * 60000;
		
		try {
			this.fTimer.schedule(task, interval, interval);
			fLog.debug("Task scheduled: {}, delay: {}, period: {}", name, interval, interval);
			//update map with new task
			fNameToTaskMap.put(name, task);
		} catch (Exception e) {
			fLog.error("Task failed to schedule: {}, delay: {}, period: {}", name, interval, interval, e);
		}
	}
	
	public String getDatabaseId() {
		return fDatabaseId;
	}
	
	public void shutdown() {
		fNameToTaskMap.values().forEach(task -> task.cancel());
		if (fTimer != null) {
			// With fTimer back to null, a later setScheduledJob creates a fresh daemon timer.
			fTimer.cancel();
			fTimer.purge();
			fTimer = null;
		}
	}
	
	public void setMaxPoolConections(int connections) {
		this.fPool.setMaxConnections(connections);
	}
			
	public int getMaxPoolConnections() {
		return this.fPool.getMaxConnections();
	}
	
	public void setConnectionLoginTimeout( int timeoutSeconds ) {
		this.fPool.setLoginTimeout( timeoutSeconds );
	}
	
	public int getConnectionLoginTimeout() {
		return this.fPool.getLoginTimeout();
	}
}
