package com.quavonia.metric.cache.handler;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.cache.MetricRegistrationCacheFactory;
import com.quavonia.metric.cache.MetricRegistrationGenericCache;

import org.apache.ignite.lang.IgniteRunnable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class makes calls to the servlet on the instance to get the table contents
 * from the Instance and add it to the Ignite Cache.
 */
public class TableSyncer implements IgniteRunnable {
	
	private String fTableName;
	private int fStart;
	private int fEnd;
	/**
	 * The loop uses "<=", so 3 here allows four requests: the first try plus three retries.
	 */
	private final int fRetryAttempts =  3;
	protected static AnalyticsLog fLog = AnalyticsLog.getLogger(TableSyncer.class);
	public TableSyncer(String tableName, int start, int end) {
		this.fTableName = tableName;
		this.fStart = start;
		this.fEnd = end;
	}
	
	@Override
	public String toString() {
		return " Table=" + fTableName + " Start=" + fStart + " End=" + fEnd;
	}
	
	@Override
	public void run() {
		writeToCache();
	}
	
	private void writeToCache() {
		MetricRegistrationGenericCache<?,?> cache = MetricRegistrationCacheFactory.getMetricCache(fTableName);
		try {
			String jsonResponse = getTableResponse();
			// A null or empty result means every attempt failed. Nothing is inserted, and the
			// streamer is not flushed on this path.
			if(StringUtil.nil(jsonResponse)){
				fLog.error("Exhausted all retry attempts and giving up on downloading response for table {} with offset {} - {} ",
						fTableName, fStart, fEnd);
				return;
			}
			JSONObject jsonObj = new JSONObject(jsonResponse);
			// A missing or non-array "results" throws JSONException. Records inserted before any
			// later parse error stay in the streamer.
			JSONArray jsonRecords = jsonObj.getJSONArray("results");
			for (int i = 0; i < jsonRecords.length(); i++) {
				JSONObject objectRecord = jsonRecords.getJSONObject(i);
					cache.insertUsingStreamer(objectRecord);
			}
			fLog.debug("Cache size after writing using this thread is {} for {}", cache.getCacheCount(), this.toString());
		} catch (JSONException e) {
			fLog.error("Error parsing json ", e);
		}
		// This runs after a parse error too, so records already streamed are still pushed to the
		// cache.
		cache.getStreamer().flush();
	}
	
	
	
	/**
	 * Make a call to the Servlet to get the response from the Instance
	 * We try to retry a max of 3 times if there is a failure to obtain response from the Instance.
	 * 
	 */
	private String getTableResponse() {
		// Attempts follow one another with no delay between them.
		for(int retry = 0; retry <= fRetryAttempts; retry++){
			// A new caller is built per attempt, and each one fetches the primary instance's HTTP
			// client again.
			ProcessorCaller caller = new ProcessorCallerImpl();
			String jsonResponse = caller.getEntries(fTableName, fStart, fEnd);
			if(StringUtil.notNil(jsonResponse)){
				return jsonResponse;
			}
			fLog.warn("JSON Response is nil for {} with offset {} - {} with retry {}",fTableName, fStart, fEnd, retry);
		}
		return null;
	}

}
