package com.quavonia.metric.cache.handler;

import com.glide.communications.HTTPClient;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.google.common.collect.Maps;
import com.quavonia.mid.services.Instances;
import com.snc.sw.log.DiscoLog;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Fetches table data from the primary instance through GET requests to MetricManager.do and
 * returns the JSON body as a string. Every public method returns null on a non-200 status or on
 * any exception, and always releases the connection.
 */
public class ProcessorCallerImpl implements ProcessorCaller{
	
	    protected static DiscoLog fLog = DiscoLog.getLogger(ProcessorCallerImpl.class);
	    private static final String ACTION = "action";
	    private static final String TABLE_NAME = "tableName";
	    private static final String START = "start";
	    private static final String END = "end";
	    /**
	     * The HTTP client is taken once, when the object is built. The instance URL is looked up
	     * again on every request through getInstanceURL.
	     */
	    protected HTTPClient fHttpClient = Instances.get().getPrimaryInstance().getHTTPClient();


	    /**
	     * Retrieves new or missing entries from the passed in table name.
	     *
	     * @param tableName The name of the table to retrieve the new entries for.
	     * @param lastUpdatedMillis The last time new entries were retrieved. Only entries with a
	     *                          time last updated timestamp more recent than this will be returned.
	     * @return A string holding JSON data corresponding to the updated entries.
	     */
	    @Override
	    public String getLatestEntries(String tableName, long lastUpdatedMillis) {
	    	GetMethod getMethod = null;
	        try {
	            if (fLog.isDebugEnabled()) {
	                fLog.debug("Get latest entries for " + tableName + " starting from " + new Date(lastUpdatedMillis) + " ( " + lastUpdatedMillis + " msec)");
	            }
	            getMethod = new GetMethod(buildURL(tableName, lastUpdatedMillis));
	            getMethod.addRequestHeader("Accept", "application/json");
	            return executeForBody(getMethod, tableName);

	        } catch (IOException e) {
	            fLog.error("An IO Exception was caught. Received error: ", e);
	            return null;
	        } catch (Exception e) {
	            fLog.error(e.getMessage());
	            return null;
	        } finally {
	            // getMethod is still null when building the URL throws, so there is nothing to
	            // release. Otherwise the connection is released on every path, including a non-200
	            // answer.
	            if (getMethod != null) {
	            	getMethod.releaseConnection();
	            }
	        }
	    }
	    
	    /**
	     * @return A string holding JSON data corresponding to the count of records.
	     */
	    @Override
	    public String getRecordCount(String tableName) {
	    	GetMethod getMethod = null;
	        StopWatch startTimer = new StopWatch();
	        try {
	            if (fLog.isDebugEnabled()) {
	                fLog.debug("Get record count for " + tableName);
	            }
	            // A HashMap gives no fixed parameter order, so the query string order can differ
	            // between calls.
	            Map<String,String> params = Maps.newHashMap();
	            params.put(ACTION, "getRecordCountForTable");
	            params.put(TABLE_NAME, tableName);
	            getMethod = new GetMethod(buildURL(params));
	            getMethod.addRequestHeader("Accept", "application/json");
	            return executeForBody(getMethod, tableName);

	        } catch (IOException e) {
	            fLog.error("An IO Exception was caught. Received error: ", e);
	            return null;
	        } catch (Exception e) {
	            fLog.error(e.getMessage());
	            return null;
	            
	        } finally {
	            if (getMethod != null) {
	            	getMethod.releaseConnection();
	            }
	            if (fLog.isDebugEnabled()) {
	                fLog.debug("Time taken to get record count from Instance {} msecs", startTimer.getTime());
	            }
	        }
	    }

	    /**
	     * Get raw records from the table between the start and end offsets.
	     *
	     * @return A string holding JSON data corresponding to the records.
	     */
	    @Override
	    public String getEntries(String tableName, int start, int end){
	    	GetMethod getMethod = null;
	        StopWatch startTimer = new StopWatch();
	        try {
	            Map<String,String> params = Maps.newHashMap();
	            params.put(ACTION, "getRecordsFromTable");
	            params.put(TABLE_NAME, tableName);
	            params.put(START, String.valueOf(start));
	            params.put(END, String.valueOf(end));
	            getMethod = new GetMethod(buildURL(params));
	            getMethod.addRequestHeader("Accept", "application/json");
	            return executeForBody(getMethod, tableName);

	        } catch (IOException e) {
	            fLog.error("An IO Exception was caught. Received error: ", e);
	            return null;
	        } catch (Exception e) {
	            fLog.error(e.getMessage());
	            return null;
	        } finally {
	            if (getMethod != null) {
	            	getMethod.releaseConnection();
	            }
	            if (fLog.isDebugEnabled()) {
	                fLog.debug("Time taken to get data from Instance for table {} with start {} and end {} is {}",
	                		tableName, start, end, startTimer.getTime());
	            }
	        }
	    }
	    /**
	     * Runs the request and returns its body, or null when the instance answers with a status other than 200.
	     */
	    private String executeForBody(GetMethod getMethod, String tableName) throws IOException {
	        // Callers get the same null for a non-200 answer as for an exception, so they cannot
	        // tell the two apart.
	        if (fHttpClient.executeMethod(getMethod) != HttpStatus.SC_OK) {
	            fLog.error("The instance answered " + getMethod.getStatusLine() + " for table " + tableName);
	            return null;
	        }
	        return getMethod.getResponseBodyAsString();
	    }

	    /**
	     * Builds the URL that will be sent to the instance from the given query parameters.
	     *
	     * @param params The query parameters to append to the URL.
	     * @return The URL to query, or an empty string if no parameters are given.
	     */
	    private String buildURL(Map<String, String> params) {
	        // The instance URL is concatenated directly, so it must end with "/" for the path to
	        // come out right. getInstanceURL runs before the null check, so an empty instance URL
	        // throws even when params is null.
	        StringBuilder url = new StringBuilder(getInstanceURL() + "MetricManager.do?");
	        if (params == null) {
	            return "";
	        }
	        for (Map.Entry<String, String> entry : params.entrySet()) {
	            url.append(String.format("%s=%s&", entry.getKey(), entry.getValue()));
	        }
	        // This drops the trailing "&". For {action=x} the result is
	        // "...MetricManager.do?action=x". For an empty map it drops the "?" instead, giving
	        // "...MetricManager.do".
	        return url.substring(0, url.length() - 1);
	    }

	    private String buildURL(String tableName, long lastUpdatedMillis) {
	    	return getInstanceURL() + "MetricManager.do?action=getUpdatesForTable&tableName=" + tableName + "&lastUpdatedMillis=" + lastUpdatedMillis;
	    }

	    /**
	     * Gets the URL of the instance being connected to.
	     *
	     * @return The URL of the instance being connected to.
	     */
	    private String getInstanceURL() {
	        String instanceUrl = Instances.get().getPrimaryInstance().getURL();

	        // This rejects both a null and an empty URL.
	        if (StringUtil.nil(instanceUrl)) {
	            fLog.error("Cannot send event, the URL for the instance is null or empty.");
	            throw new IllegalArgumentException("Cannot send event, the URL for the instance is null or empty.");
	        }

	        return instanceUrl;
	    }
	}
