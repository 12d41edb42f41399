/*
 * Reports the state of cached time series models for one CI, one message per series. process sends
 * the work through Ignite's affinityCall to the node that owns the CI sys id for the ciType cache;
 * there processAffinityResult either looks up one series or scans the time series model cache for
 * every series of that CI. processSeriesKey turns each cache entry into a TimeSeriesModelMessage
 * with its classifier, times, model-component flags and Base64-encoded model.
 */
package com.quavonia.metric.debug;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.cache.CiMetricModelCacheEntry;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.cluster.ignite.IgniteClusterManager;
import com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModelSerializer;
import com.snc.sa.metric.common.model.MetricDebugExecutionState;
import com.snc.sa.metric.common.model.SeriesKey;
import com.snc.sa.metric.debug.TimeSeriesModelMessage;

import java.util.ArrayList;
import java.util.List;

import javax.cache.Cache;

import org.apache.axis.encoding.Base64;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.lang.IgniteCallable;

public class TimeSeriesModelDebugger {

    private AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

    public List<TimeSeriesModelMessage> process(SeriesKey seriesKey) {
        IgniteClusterManager manager = MIDServer.getSingleton(IgniteClusterManager.class);
        IgniteCompute compute = manager.getCompute();
        // The anonymous callable captures seriesKey and, since it calls an instance method, the
        // enclosing debugger too.
        IgniteCallable<List<TimeSeriesModelMessage>> callable = new IgniteCallable<List<TimeSeriesModelMessage>>() {
            private static final long serialVersionUID = 1L;
            @Override
            public List<TimeSeriesModelMessage> call() throws Exception {
                return processAffinityResult(seriesKey);
            }
        };

        // Returns what the remote call returns, which is null, not an empty list, for an empty CI
        // sys id.
        return compute.affinityCall("ciType", seriesKey.getCiSysId(), callable);
    }

    private List<TimeSeriesModelMessage> processAffinityResult(SeriesKey seriesKey) {
        String ciSysId = seriesKey.getCiSysId();
        String resourceId = seriesKey.getResourceId();
        String metricTypeSysId = seriesKey.getMetricTypeId();

        //if we have empty ci sys id, we cannot process further
        if (StringUtil.nil(ciSysId)) {
            // The CI sys id is also the affinity key, so nothing can be looked up or scanned
            // without it.
            String error = "Empty CI sys id was provided";
            fLog.warn(error);
            return null;
        }

        List<TimeSeriesModelMessage> timeSeriesInfo = new ArrayList<>();

        // A non-empty metric type selects exactly one series, with resourceId passed through even
        // when empty.
        if (StringUtil.notNil(metricTypeSysId)) {
            //if we have seriesKey with not empty metric type
            TimeSeriesModelMessage timeSeriesModelMessage = processSeriesKey(ciSysId, resourceId, metricTypeSysId);
            timeSeriesInfo.add(timeSeriesModelMessage);
        } else {
            //if we have seriesKey with empty metric type, scan all entries of the CI
            try(QueryCursor<Cache.Entry<SeriesKey, CiMetricModelCacheEntry>> cursor = MetricFactory.getTimeSeriesModelCache().query(new ScanQuery<SeriesKey, CiMetricModelCacheEntry>((key, value) -> {
                // The filter runs over the whole cache and keeps keys whose CI sys id matches;
                // each match is fetched again by processSeriesKey from a key rebuilt from its
                // parts, so an entry removed in between comes back as FAILED.
                return key.getCiSysId().equals(ciSysId);
            }))) {
                cursor.forEach(entry -> {
                    TimeSeriesModelMessage timeSeriesModelMessage = processSeriesKey(ciSysId, entry.getKey().getResourceId(), entry.getKey().getMetricTypeId());
                    timeSeriesInfo.add(timeSeriesModelMessage);
                });
            }
        }

        return timeSeriesInfo;
    }


    private TimeSeriesModelMessage processSeriesKey(String ciSysId, String resourceId, String metricTypeSysId) {
        // The message is keyed by CI and metric type only, so two series that differ only in
        // resource give messages with the same identifiers.
        TimeSeriesModelMessage timeSeriesModelMessage = new TimeSeriesModelMessage(ciSysId, metricTypeSysId);
        String error = "";

        try {
            CiMetricModelCacheEntry entry = MetricFactory.getTimeSeriesModelCache().get(new SeriesKey(ciSysId, resourceId, metricTypeSysId));

            if (entry != null) {

                // A null classifier stays null instead of becoming the text "null".
                timeSeriesModelMessage.setClassifier(entry.getClassifier() == null ? null : entry.getClassifier().toString());
                timeSeriesModelMessage.setTrainedTime(entry.getTrainedTime());
                timeSeriesModelMessage.setCheckedTime(entry.getCheckedTime());
                timeSeriesModelMessage.setExpirationTime(entry.getExpirationTime());

                CompoundModel compoundModel = entry.getModel();

                // A missing CompoundModel still ends as SUCCEED, with the component flags and
                // content left unset.
                if (compoundModel != null) {

                    //record which components of the CompoundModel are present
                    boolean localModelExists = (compoundModel.getLocalLevelKalmanFilterModel() != null);
                    timeSeriesModelMessage.setLocalLevelModel(localModelExists);

                    boolean timeSeriesModelExists = (compoundModel.getTimeSeriesModel() != null);
                    timeSeriesModelMessage.setTimeSeriesModel(timeSeriesModelExists);

                    boolean snpmModelExists = (compoundModel.getStationaryNonParametricModel() != null);
                    timeSeriesModelMessage.setStationaryNonParametricModel(snpmModelExists);


                    //Base64-encode the serialized CompoundModel
                    String content = Base64.encode(CompoundModelSerializer.serialize(compoundModel));
                    // The serialized model travels as Base64 text inside the message.
                    timeSeriesModelMessage.setContent(content);
                }

                timeSeriesModelMessage.setExecutionState(MetricDebugExecutionState.SUCCEED);
            } else {
                // A missing entry uses setExecutionMessage, replacing any earlier text, while the
                // exception path below appends.
                error = String.format("There is no time series entry for the CI={%s} and metric type={%s}", ciSysId, metricTypeSysId);
                fLog.warn(error);
                timeSeriesModelMessage.setExecutionMessage(error);
                timeSeriesModelMessage.setExecutionState(MetricDebugExecutionState.FAILED);
            }
        } catch (Exception ex) {
            error = String.format("Failed to retrieve the time series model %s", ex);
            ex.printStackTrace();
            fLog.error(error);
            timeSeriesModelMessage.setExecutionState(MetricDebugExecutionState.FAILED);
            timeSeriesModelMessage.appendExecutionMessage(error);
        }

        return timeSeriesModelMessage;
    }


}
