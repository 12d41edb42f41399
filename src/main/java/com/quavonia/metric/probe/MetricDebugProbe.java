/*
 * Carries out debug commands that arrive through ECC, selected by the "name" parameter. Two
 * commands start or stop the metric debug REST API through this probe's own
 * MetricDebugServiceManager. The other two run the same debuggers as the REST endpoints on the
 * JSON in "metricDebugPayload". The outcome is stored as the "metricDebugResult" attribute, and
 * failures are reported through setError.
 */
package com.quavonia.metric.probe;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.debug.MetricDebugServiceManager;
import com.quavonia.metric.debug.MidCacheDebugger;
import com.quavonia.metric.debug.TimeSeriesModelDebugger;
import com.snc.sa.analytics.common.util.AnalyticsUtil;
import com.snc.sa.metric.common.model.CacheKeyPair;
import com.snc.sa.metric.common.model.MetricProbeType;
import com.snc.sa.metric.common.model.SeriesKey;
import com.snc.sa.metric.debug.MidCacheMessage;
import com.snc.sa.metric.debug.TimeSeriesModelMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricDebugProbe extends MetricProbe {
    
    protected AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());
    
    /**
     * Each probe instance creates its own manager, so enable and disable act through separate
     * manager objects unless that class shares state internally.
     */
    private MetricDebugServiceManager fMetricDebugServiceManager;
    
    public MetricDebugProbe() {
        super(new HashMap<>());
        this.fMetricDebugServiceManager = new MetricDebugServiceManager();
    }

    public MetricDebugProbe(Map<String, String> parameters) {
        super(parameters);
        this.fMetricDebugServiceManager = new MetricDebugServiceManager();
    }

    @Override
    public void processAnalytics() {

        this.fLog.info("MetricDebugProbe starts.");
        
        newResult();
        
        // Not checked for null. A switch on a null String throws NullPointerException, which
        // MetricProbe.probe catches and records as the error.
        String name = getParameter("name");

        // Read the information that we sent from ECC
        String payloadFromEcc = getParameter("metricDebugPayload");
        
        // Initialize the variable just in case
        String jsonPayloadResult = "NIL";
        
        // Invalid message
        if (payloadFromEcc == null) {
            // The payload is required for every command, including enable and disable, which never
            // read it.
            String errorMsg = "Empty incoming json payload from instance side is received at MID side.";
            fLog.warn(errorMsg);
            setError(errorMsg);
            return;
        }
        
        // Switch between commands
        switch (name) {
            
            case "enableDebugRestService":
                
                this.fLog.info("Starting the REST endpoint for debugging.");
                
                this.fMetricDebugServiceManager.addApi();
                
                jsonPayloadResult = "Started the metric debug REST api.";
                break;
                
            case "disableDebugRestService":
                
                this.fLog.info("Stopping the REST endpoint for debugging.");
                
                this.fMetricDebugServiceManager.removeApi();
                
                jsonPayloadResult = "Stopped the metric debug REST api.";
                break;
                
            case "timeSeriesInfo":
                
                // Deserialize the payload
                SeriesKey seriesKey = (SeriesKey) AnalyticsUtil.deserializeObject(payloadFromEcc, SeriesKey.class);
                
                // This early return leaves "metricDebugPayload" in the parameters, and no result
                // attribute is set.
                if (seriesKey == null) {
                    String errorMsg = "Error while deserializing the series key json payload message.";
                    fLog.warn(errorMsg);
                    setError(errorMsg);
                    return;
                }
                
                // DEBUGGER
                List<TimeSeriesModelMessage> response = new TimeSeriesModelDebugger().process(seriesKey);

                // A null response only sets the error. The code still falls through, serializes
                // the null and may attach it as the result.
                if (response == null) {
                    setError("Empty CI sys_id was provided");
                }
                
                jsonPayloadResult = AnalyticsUtil.serializeObjectPlain(response);
                
                break;
                
            case "cacheInfo":
                
                // Unlike timeSeriesInfo, there is no null check here, so the debugger receives
                // whatever deserialization returned.
                CacheKeyPair cacheKey = (CacheKeyPair) AnalyticsUtil.deserializeObject(payloadFromEcc, CacheKeyPair.class);
                MidCacheMessage message = new MidCacheDebugger(cacheKey).process();
                jsonPayloadResult = AnalyticsUtil.serializeObjectPlain(message);
                break;
                
            // jsonPayloadResult keeps its initial value on this path, and that value then goes
            // through the notNil check below.
            default:
                setError("Unknown command was provided to the MetricDebugProbe " + name);
                break;
        }

        // The attribute is written only when StringUtil.notNil accepts the text.
        if (StringUtil.notNil(jsonPayloadResult)) {
            setAttribute("metricDebugResult", jsonPayloadResult);
        }

        // Reached on every path except the early returns, so those returns leave the payload
        // parameter in place.
        fParameters.remove("metricDebugPayload");
        
        this.fLog.info("MetricDebugProbe is done.");
    }

    @Override
    MetricProbeType getAnalyticsProbeType() {
        return MetricProbeType.DEBUG;
    }
}
