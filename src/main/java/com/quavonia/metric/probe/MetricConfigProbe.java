/*
 * Applies a metric configuration pushed as the "MetricConfig" parameter. The text is decoded and
 * decompressed, deserialized into MetricConfigMetadata, expanded into a MetricConfig by
 * MetricConfigRestUtil using the instance REST client, and then passed to the shared config from
 * MetricFactory. It runs inside MetricProbe.probe, under the permit for the CONFIG type.
 */
package com.quavonia.metric.probe;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.config.MetricConfigRestUtil;
import com.snc.sa.analytics.common.util.AnalyticsUtil;
import com.snc.sa.metric.common.model.MetricProbeType;
import com.snc.sa.metric.config.MetricConfig;
import com.snc.sa.metric.config.MetricConfigMetadata;

import java.util.HashMap;
import java.util.Map;

public class MetricConfigProbe extends MetricProbe {

    protected AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());

    public MetricConfigProbe() {
        super(new HashMap<>());
    }

    public MetricConfigProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void processAnalytics() {

        // Runs before any check, so the error returns below also act on a fresh result.
        newResult();

        String message = getParameter("MetricConfig");
        if (StringUtil.nil(message)) {
            setError("Empty serialized object");
            return;
        }

        // Decompress message.
        String decompressed = AnalyticsUtil.decodeDecompress(message);
        
        // A null from deserialization is handled here. Exceptions from decoding or parsing
        // propagate instead, and MetricProbe.probe records them as the probe error.
        MetricConfigMetadata metricConfigMetaData = (MetricConfigMetadata) AnalyticsUtil.deserializeObjectPlain(decompressed, MetricConfigMetadata.class);
    
        if (metricConfigMetaData == null) { // invalid message
            String errorMsg = "Empty incoming message from instance side is received at MID side";
            fLog.warn(errorMsg);
            setError(errorMsg);
            return;
        }

        MetricConfig mConfig = new MetricConfigRestUtil(MetricFactory.getInstanceRestClient()).prepareConfig(metricConfigMetaData);

        MetricFactory.getConfig().updateConfig(mConfig);
        
        // Only the success path removes the parameter. The early error returns leave it in place.
        fParameters.remove("MetricConfig");
    }

    @Override
    MetricProbeType getAnalyticsProbeType() {
        return MetricProbeType.CONFIG;
    }
}
