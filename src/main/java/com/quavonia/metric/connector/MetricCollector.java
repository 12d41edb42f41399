/*
 * Parses a JSON document of metric rows, turns each row into a RawMetric and hands them in batches
 * to the handler from MetricFactory. processMetricData is the entry point: processData pulls out
 * the metricInfo array, getRawMatric checks and converts one row at a time, and handleMetrics
 * passes each batch on. A row with a missing or unparseable required field is logged and dropped
 * rather than failing the document.
 */
package com.quavonia.metric.connector;

import com.glide.util.StringUtil;
import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.api.IMetricHandler;
import com.quavonia.metric.connector.MetricInfoDefinitions.MetricInfoEnum;
import com.quavonia.metric.model.RawMetric;
import com.snc.core_automation_common.logging.Logger;
import com.snc.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Metric info obtained from a connector and passes it on to the metric handler. This API may be used
 * to retrieve metric information as obtained from any connector defined as a RawMetric object.
 */
@Deprecated
public class MetricCollector implements IMetricCollector {
	private static final Logger fLogger = LoggerFactory.getLogger(MetricCollector.class);
    /**
     * Batch size: with 1200 valid rows the handler receives 500, 500 and then 200 rows.
     */
    private int METRIC_CHUNK = 500;

	@Override
    public void processMetricData(String source, String jsonString) {
        try {
            processData(source, jsonString);
        } catch (JSONException e) {
            fLogger.error("Metrics: ", e);
        }
    }

    private void processData(String source, String jsonString) throws JSONException {
        // parse the input json
        JSONObject jSONObject = new JSONObject(jsonString);
        if (jSONObject == null || jSONObject.length() == 0) {
            return;
        }

        JSONArray jsonArray = null;
        // need to handle the missing metricInfo array or wrong section name
        try {
            jsonArray = jSONObject.getJSONArray(MetricInfoEnum.MetricInfo.getValue());
        } catch (JSONException e) {
            fLogger.warn("Metrics: metricInfo array not found in the JSON string: " + jSONObject);
        }
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }

        List<RawMetric> rawMetricList = new ArrayList<>();
        // now process Metric information
        IMetricHandler metricHandler = MetricFactory.getMetricHandler();

        // Dropped rows do not count toward the batch size, so every batch but the last holds
        // exactly METRIC_CHUNK valid rows.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject metricInfoJsonObject = jsonArray.getJSONObject(i);
            RawMetric rawMetric = getRawMatric(source, metricInfoJsonObject);
            if (rawMetric != null) {
                rawMetricList.add(rawMetric);
            }
            if (rawMetricList.size() == METRIC_CHUNK) {
                handleMetrics(metricHandler, rawMetricList);
                // The same list object is reused for the next batch once cleared.
                rawMetricList.clear();
            }

        }

        if (rawMetricList.size() > 0) {
            handleMetrics(metricHandler, rawMetricList);
        }

    }

    private void handleMetrics(IMetricHandler metricHandler, List<RawMetric> rawMetricList) {
        metricHandler.handleMetric(rawMetricList);
        // The size is logged after the handler returns and before the caller clears the list.
        fLogger.info("Metrics: Process " + rawMetricList.size() + " metric rows");

    }

    /**
     * The first missing or unparseable required field ends the row. The monitored object type is
     * optional: its absence is warned about, but the row is still built with a null type.
     */
    private RawMetric getRawMatric(String source, JSONObject metricInfoJsonObject) {
        String monitoredObjType = getJsonValue(MetricInfoEnum.MetricMonitoredObjType.getValue(), metricInfoJsonObject);
        if (!checkForExistingValue(monitoredObjType, MetricInfoEnum.MetricMonitoredObjType.getValue())) {
            // skip for now
        }

        String metricValue = getJsonValue(MetricInfoEnum.MetricValue.getValue(), metricInfoJsonObject);
        if (!checkForExistingValue(metricValue, MetricInfoEnum.MetricValue.getValue())) {
            return null;
        }
        float metricFloatValue;
        try {
            metricFloatValue = Float.parseFloat(metricValue);
        } catch (Exception e) {
            fLogger.warn("Failed to convert (float) metric value: " + metricValue);
            return null;
        }

        String timestamp = getJsonValue(MetricInfoEnum.MetricTimeMill.getValue(), metricInfoJsonObject);
        if (!checkForExistingValue(timestamp, MetricInfoEnum.MetricTimeMill.getValue())) {
            return null;
        }
        long timestampLong;
        try {
            timestampLong = Long.parseLong(timestamp);
        } catch (Exception e) {
            fLogger.warn("Failed to convert (Long) timestamp: " + timestamp);
            return null;
        }

        String ciFullName = getJsonValue(MetricInfoEnum.MetricFullName.getValue(), metricInfoJsonObject);
        if (!checkForExistingValue(ciFullName, MetricInfoEnum.MetricFullName.getValue())) {
            return null;
        }

        String node = getJsonValue(MetricInfoEnum.MetricHost.getValue(), metricInfoJsonObject);
        if (!checkForExistingValue(node, MetricInfoEnum.MetricHost.getValue())) {
            return null;
        }
        String metricType = getJsonValue(MetricInfoEnum.MetricType.getValue(), metricInfoJsonObject);
        if (!checkForExistingValue(metricType, MetricInfoEnum.MetricType.getValue())) {
            return null;
        }

        // The full name is stored under the MonitoringObjectFullName key, which is a map key here
        // and not a field read from the input.
        Map<String, String> ciIdentifierMap = new HashMap<String, String>();
        ciIdentifierMap.put(MetricInfoEnum.MetricCiFullName.getValue(), ciFullName);
        // Resource is the text after the last semicolon of the full name, e.g. "a;b;disk1" gives
        // "disk1"; with no semicolon it stays the host value.
        String resource = node;
        if (StringUtil.notNil(ciFullName)) {
            int afterNodeIndex = ciFullName.lastIndexOf(";" );
            if (afterNodeIndex > -1) {
                resource = ciFullName.substring(afterNodeIndex + 1, ciFullName.length());
            }
        }


        return new RawMetric(metricType, null, resource,
                        node, null, metricFloatValue, timestampLong,
                        ciIdentifierMap, source, source, monitoredObjType);
    }

    /**
     * Warns and returns false for a value StringUtil.nil reports as nil; the second argument is
     * only the key name shown in the warning.
     */
    private boolean checkForExistingValue(String metricValue, String metricValueDisplay) {
        if (StringUtil.nil(metricValue)) {
            fLogger.warn("Metric " + metricValueDisplay + "  does not exists; continue");
            return false;
        }
        return true;
    }

    /**
     * Returns null when getString throws, for example on an absent key, so the caller's nil check
     * detects absence.
     */
    private String getJsonValue(String metricKey, JSONObject metricInfoJsonObject) {
        String metricValue = null;
        try {
            metricValue = metricInfoJsonObject.getString(metricKey);
        } catch (JSONException e) {
            // Metric is not in the Metric JSON string
        }
        return metricValue;
    }
}
