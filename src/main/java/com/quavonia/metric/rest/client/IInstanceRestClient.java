package com.quavonia.metric.rest.client;

import com.snc.sa.analytics.common.model.AnalyticsException;
import com.snc.sa.metric.common.model.MetricModelType;
import com.snc.sa.metric.common.model.read.CiMetricDataSeries;
import com.snc.sa.metric.common.model.read.MetricSchema;
import com.snc.sa.metric.common.model.read.ts.CiTimeSeriesResponse;
import com.snc.sa.metric.common.model.write.SubjectMetricBatch;
import com.snc.sa.metric.config.MetricConfig;
import com.snc.sa.metric.config.MetricConfigMetadata;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;

/**
*
* InstanceRestclient interface - Contains all expected methods the Instances Rest interface must implement
*
*/

public interface IInstanceRestClient {


    /**
     * Sends the metrics data to the Instance REST API
     * @param metricData
     * @param retryCnt number of retries after a failed send
     * @param maxRequestTimeoutInMs maximum request timeout
     * @throws com.snc.sa.analytics.common.model.AnalyticsException
     * @throws java.io.IOException
     */

    public void sendMetrics(List<SubjectMetricBatch> metricData, final int retryCnt,final int maxRequestTimeoutInMs) throws AnalyticsException, IOException;

    /**
     * Obtain a reference set time window
     * 
     * @param codaHash - the coda hash of the reference set
     * @param windowStart - epoch timestamp
     * @param windowEnd - epoch timestamp
     * @param maxTimeoutMsecs - max wait time for obtaining reference set in ms
     * @return the reference set data series
     * @throws java.io.IOException
     * @throws org.apache.http.HttpException
     * @throws org.json.JSONException 
     */
    public CiMetricDataSeries getReferenceSet(String codaHash, long windowStart, long windowEnd, int maxTimeoutMsecs) throws HttpException, IOException, JSONException;


    /**
     * Obtain a time series for an identity rule configuration
     *
     * @param idRuleHash
     * @param fromTime
     * @param modelType
     * @return the time series response
     * @throws java.io.IOException
     * @throws org.apache.http.HttpException
     * @throws org.json.JSONException 
     */
    public CiTimeSeriesResponse getTimeSeries(String idRuleHash, String fromTime, MetricModelType modelType) throws AnalyticsException, HttpException, IOException, JSONException;


    /**
     * Sends the Time series data to the Instance REST API
     * @param timeSeries request body
     * @throws com.snc.sa.analytics.common.model.AnalyticsException
     * @throws java.io.IOException
     */
    public void sendTimeSeries(final CiTimeSeriesResponse timeSeries) throws AnalyticsException, IOException;

    /**
     * Sends the Time series data to the Instance REST API
     * @param timeSeries request body
     * @param retryCnt number of retries after a failed send
     * @throws com.snc.sa.analytics.common.model.AnalyticsException
     * @throws java.io.IOException
     */
    public void sendTimeSeries(final CiTimeSeriesResponse timeSeries, int retryCnt) throws AnalyticsException, IOException;

    /**
     *  Get the Metric Model Schemas from the Instance.
     * @return a map (key: model type name -> value: model schema).
     * @throws AnalyticsException
     * @throws HttpException
     * @throws IOException
     * @throws JSONException
     */
    public Map<String, MetricSchema> getMetricSchemas() throws AnalyticsException, HttpException, IOException, JSONException;
  
    /**
     * Get Metric Analytics Configuration from the Instance.
     * @return a MetricConfigMetadata object.
     * @throws AnalyticsException
     * @throws HttpException
     * @throws IOException
     * @throws JSONException
     */
    public MetricConfigMetadata getConfiguration() throws AnalyticsException, HttpException, IOException, JSONException;
  
    /**
     * Get Metric Analytics Staged Configuration from the Instance.
     * @return a MetricConfig object with the staged configuration from the instance
     * @throws AnalyticsException
     * @throws HttpException
     * @throws IOException
     * @throws JSONException
     */
    public MetricConfig getStagedConfiguration(String configTypeName) throws AnalyticsException, HttpException, IOException, JSONException;

}
