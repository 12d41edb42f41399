/*
 * Keeps the cluster caches of registration tables in step with the remote instance, reached
 * through a replaceable ProcessorCaller. initialize must run before clearAndInitiateTableSync,
 * which reads the page size from the Config it stores. For each table it first reloads the cache
 * in paged compute jobs, then runs a delta sync that fetches records newer than the table's
 * timestamp in the shared status table, and finally applies the deleted-records tables to their
 * original caches. The status timestamps and each cache's monitor are shared between these steps
 * and any concurrent callers.
 */
package com.quavonia.metric.cache.handler;

import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.cache.MetricRegistrationCacheFactory;
import com.quavonia.metric.cache.MetricRegistrationCacheStatus;
import com.quavonia.metric.cache.MetricRegistrationGenericCache;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.cluster.ignite.IgniteClusterManager;

import java.time.Duration;
import java.util.Collection;
import java.util.Set;

import org.apache.ignite.IgniteCompute;
import org.apache.ignite.IgniteException;
import org.apache.ignite.IgniteInterruptedException;
import org.apache.ignite.lang.IgniteFuture;
import org.apache.ignite.lang.IgniteFutureTimeoutException;
import org.apache.ignite.lang.IgniteRunnable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricRegistrationCacheHandler {

    /**
     * JSON keys read from each response: the record array, the flag marking the final page, and
     * each record's update time.
     */
    public final static String RESULTS = "results";
    public final static String LAST_BULK = "lastBulk";
    public final static String UPDATED_ON_MILLISECONDS = "updated_on_milliseconds";
    /**
     * Caps the requests one delta sync makes, even if the instance never reports a last page.
     */
    public final static int MAX_REST_CALLS = 10000;

    /**
     * Static, so setProcessorCaller replaces the caller for every later sync.
     */
    protected static ProcessorCaller fProcessorCaller = new ProcessorCallerImpl();

    protected static AnalyticsLog fLog = AnalyticsLog.getLogger(MetricRegistrationCacheHandler.class);

    private static MetricRegistrationCacheHandler fInstance;

    private Config fConfig;

    private MetricRegistrationCacheHandler() {

    }

    public static void setProcessorCaller(ProcessorCaller processorCaller) {
        fProcessorCaller = processorCaller;
    }

    /**
     * Synchronized so concurrent first calls share one lazily created instance.
     */
    public static synchronized MetricRegistrationCacheHandler getInstance() {
        if (fInstance == null) {
            fInstance = new MetricRegistrationCacheHandler();
        }

        return fInstance;
    }

    public void initialize(Config config) {
        fConfig = config;

        Set<String> tableNames = MetricRegistrationCacheFactory
                .getTableNames();
        long resetTime = System.currentTimeMillis();
        // One millisecond past the reset time: the status timestamp is set to resetTime, and with
        // resetTime 1000 the check 1000 >= 1001 in handleCacheUpdateAction fails, so the delta
        // sync always runs.
        long forceDeltaSyncTime = resetTime + 1;
        MetricRegistrationCacheStatus statusTable = MetricRegistrationCacheFactory.getMetricStatus();
        for (String tableName : tableNames) {
            clearAndInitiateTableSync(tableName, resetTime);

            // Force cache update immediately
            statusTable.updateLastUpdated(tableName, resetTime);
            // The timestamp is reset on every node, including non-leaders that returned early from
            // the full reload, so this call fetches only records changed since resetTime.
            handleCacheUpdate(tableName, forceDeltaSyncTime);
        }

        // Sync the deleted-records tables and apply the deletes to the caches
        statusTable.updateLastUpdated("sa_metric_map_deleted_detail", resetTime);
        // Each deleted-records table has its timestamp reset so only deletions after resetTime are
        // fetched, and they are applied to the cache of the table named second.
        handleCacheDelete("sa_metric_map_deleted_detail", "sa_metric_map", forceDeltaSyncTime);
        statusTable.updateLastUpdated("sa_metric_registration_deleted", resetTime);
        handleCacheDelete("sa_metric_registration_deleted", "sa_metric_registration", forceDeltaSyncTime);
        statusTable.updateLastUpdated("sa_source_metric_type_deleted", resetTime);
        handleCacheDelete("sa_source_metric_type_deleted", "sa_source_metric_type", forceDeltaSyncTime);
        statusTable.updateLastUpdated("sa_metric_type_deleted", resetTime);
        handleCacheDelete("sa_metric_type_deleted", "sa_metric_type", forceDeltaSyncTime);

    }

	
	/*
	 * Synchronizes the metadata table with the records updated on the instance
	 */
    public void handleCacheUpdate(String tableName, long lastUpdatedMillis) {
        handleCacheUpdateAction(tableName, tableName, lastUpdatedMillis, false);
    }

    /**
     * tableName is the table queried and whose timestamp is tracked, while originalTableName picks
     * the cache to change; a lastUpdatedMillis of 0 forces a sync, any other value skips it once
     * the stored timestamp has reached it.
     */
    private void handleCacheUpdateAction(String tableName, String originalTableName, long lastUpdatedMillis, boolean isDelete) {
        StopWatch startTimer = new StopWatch();
        MetricRegistrationCacheStatus statusTable = MetricRegistrationCacheFactory.getMetricStatus();

        long tableLastUpdated = statusTable.getLastUpdated(tableName);
        // Checked once without the lock and again under it, so callers that waited on the cache
        // monitor return once an earlier caller has advanced the timestamp.
        if (lastUpdatedMillis != 0 && tableLastUpdated >= lastUpdatedMillis) {
            return;
        }

        long instanceReadTime = 0;
        int recordsDownloaded = 0;

        MetricRegistrationGenericCache<?, ?> cache = MetricRegistrationCacheFactory.getMetricCache(originalTableName);

        synchronized (cache) {
            tableLastUpdated = statusTable.getLastUpdated(tableName);
            if (lastUpdatedMillis != 0 && tableLastUpdated >= lastUpdatedMillis) {
                return;
            }

            boolean doNotMakeAnotherRequest = true;
            int counter = 0;
            StopWatch instanceTime = new StopWatch();
            // Each pass asks for records updated since tableLastUpdated and moves that value
            // forward, so pages chain: from 1000, records carrying 1200 and 1500 make the next
            // request start at 1500.
            while (counter++ < MAX_REST_CALLS) {

                instanceTime.start();
                String jsonResponse = fProcessorCaller.getLatestEntries(tableName, tableLastUpdated);
                instanceTime.stop();
                instanceReadTime += instanceTime.getTime();

                long maxLastUpdated = tableLastUpdated;
                // An empty or literal null response ends the method at once, leaving the stored
                // timestamp and skipping the summary logs.
                if (StringUtil.nil(jsonResponse) || "null".equals(jsonResponse))
                    return;

                try {
                    StopWatch jsonTimer = new StopWatch();
                    JSONObject jsonObj = new JSONObject(jsonResponse);
                    fLog.debug("Time to create JSON object" + jsonTimer.getTime());

                    JSONArray jsonRecords = jsonObj.getJSONArray(RESULTS);
                    doNotMakeAnotherRequest = jsonObj.getBoolean(LAST_BULK);

                    for (int i = 0; i < jsonRecords.length(); ++i) {
                        JSONObject objectRecord = jsonRecords.getJSONObject(i);
                        //Update our lastUpdateTime to be the MAX of all the records returned
                        long recordLastUpdated = objectRecord.getLong(UPDATED_ON_MILLISECONDS);
                        maxLastUpdated = Math.max(recordLastUpdated, maxLastUpdated);
                        if (isDelete) {
                            // Delete tables remove their records from the original cache; other
                            // tables insert or overwrite.
                            cache.deleteRecord(objectRecord);
                        } else {
                            cache.insertOrUpdateRecord(objectRecord);
                        }
                    }

                    recordsDownloaded += jsonRecords.length();
                } catch (JSONException e) {
                    fLog.error("Error parsing json ", e);
                    // A parse failure stops the loop without storing a new timestamp, so the next
                    // sync starts again from the last stored one.
                    break;
                }

                //Update the timestamp
                statusTable.updateLastUpdated(tableName, maxLastUpdated);
                // Stored after every page, so a sync cut short resumes from the last applied page.
                tableLastUpdated = maxLastUpdated;

                if (doNotMakeAnotherRequest) {
                    break;
                }
            }
        }

        fLog.debug("Number of entries downloaded for {} = {}", tableName, recordsDownloaded);
        fLog.debug("Number of entries in ignite cache for {} = {}", originalTableName, cache.getCacheCount());
        fLog.debug("Downloading data for {} from Instance = {} msecs ", tableName, instanceReadTime);
        fLog.debug("Time taken to update/delete {} entries(includes everything) = {} msecs", tableName,
                startTimer.getTime());
    }

	/*
	 * Applies the records of the delete table to the cache of the original table
	 */
    public void handleCacheDelete(String tableName, String originalTableName, long lastUpdatedMillis) {
        handleCacheUpdateAction(tableName, originalTableName, lastUpdatedMillis, true);
    }
    
	/*
	 * This method is used on boot up to clear cache and reload from DB.
	 */

    public void clearAndInitiateTableSync(String tableName, long resetTime) {
        // A non-leader whose table has no status row yet still clears and reloads, just as the
        // leader does.
        MetricRegistrationCacheStatus statusTable = MetricRegistrationCacheFactory.getMetricStatus();

    	//1. Only the leader node does the syncing part.
        //For other nodes, if the table already exists, ignore the request
        if (! isLeader() && statusTable.contains(tableName)) {
            return;
        }

        //2. Clear the cache and sync lastUpdateTime
        MetricRegistrationGenericCache<?, ?> cache = MetricRegistrationCacheFactory.getMetricCache(tableName);
        // Clearing and resetting the timestamp under the cache monitor keeps a delta sync holding
        // that monitor from running between the two steps.
        synchronized (cache) {
            cache.clear();
            statusTable.updateLastUpdated(tableName, resetTime);
        }


        //3. Get record count for this table
        StopWatch timer = new StopWatch();
        int totalCount = getRecordCount(tableName);

        // A zero count, which getRecordCount also returns when the count cannot be read, skips the
        // reload and leaves the cache empty.
        if (totalCount == 0) {
            fLog.info("No records for table {}", tableName);
            return;
        }
        int pageSize = fConfig.valueAsInteger("max_records_per_rest_request");

        IgniteCompute compute = getCompute();

        Collection<IgniteRunnable> jobs = Lists.newArrayList();
        // One job per page, each given the table and a start and end offset; with 250 records and
        // pageSize 100 the bounds are 0 to 100, 100 to 200 and 200 to 250.
        for (int i = 0; i < (totalCount / pageSize + 1); i++) {
            jobs.add(new TableSyncer(tableName, i * pageSize, Math.min(totalCount, (i + 1) * pageSize)));
        }

        try {
            IgniteFuture<Void> future = compute.runAsync(jobs);
            // Waits up to 30 minutes for all jobs; timeouts and failures are only logged and never
            // rethrown, so the caller carries on.
            future.get(Duration.ofMinutes(30).toMillis());
        } catch (IgniteInterruptedException | IgniteFutureTimeoutException e) {
            // If a job times out i.e, the scan db metadata table from the instance has not responded in 30 minutes or there is a Interruption 
            // due to some issue with the cluster, then the forced update will update the cache table
            fLog.error("Timeout reached for syncing tables from instance to MID {}", e);
        } catch (IgniteException ex) {
            fLog.error("Failed to execute ignite job of downloading contents from table {}-{}", tableName, ex);
        } catch (Exception ex) {
            fLog.error("Failed to download data for table {} - {}", tableName, ex);
        }

        fLog.debug("Number of records in {} = {}", tableName, cache.getCacheCount());
        fLog.info("Time to sync {} table {} msecs", tableName, timer.getTime());
    }

    /**
     * @param tableName - Name of the table for which the records need to be obtained
     * @return total number of records available in the instance
     */
    private int getRecordCount(String tableName) {
        String recordCountStr = fProcessorCaller.getRecordCount(tableName);
        if (StringUtil.nil(recordCountStr)) {
            fLog.error("Could not read the record count of table {} from the instance", tableName);
            return 0;
        }

        // A string that is not an integer makes Integer.parseInt throw NumberFormatException to
        // the caller.
        int recCount = Integer.parseInt(recordCountStr);
        fLog.debug("Read count from the instance for table {} = {}", tableName, recCount);
        return recCount;
    }

    private boolean isLeader() {
        // Leadership and the compute facade both come from the IgniteClusterManager singleton.
        IgniteClusterManager clusterManager = MIDServer.getSingleton(IgniteClusterManager.class);
        return clusterManager.isLeader();
    }

    private IgniteCompute getCompute() {
        IgniteClusterManager clusterManager = MIDServer.getSingleton(IgniteClusterManager.class);
        return clusterManager.getCompute();
    }
}
