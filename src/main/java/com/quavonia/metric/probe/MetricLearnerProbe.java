/*
 * Starts model learning for a set of CIs at the request of an instance message. The
 * "MetricInstanceMessage" parameter is deserialized and validated, and the metric pipeline must be
 * STARTED. When the start-learner flag is set, one Ignite affinity job is sent per CI sys_id, and
 * each job runs TimeSeriesAdapter.syncAndStore on the node that owns that key in the "ciType"
 * cache. A MetricMidMessage reply is attached on every path past deserialization, and any state
 * other than SUCCEED is also reported through setError.
 */
package com.quavonia.metric.probe;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.PipelineManager;
import com.quavonia.metric.processor.TimeSeriesAdapter;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.cluster.ignite.IgniteClusterManager;
import com.snc.sa.analytics.common.util.AnalyticsUtil;
import com.snc.sa.analytics.common.util.ExtensionState;
import com.snc.sa.metric.common.model.MetricExecutionState;
import com.snc.sa.metric.common.model.MetricInstanceMessage;
import com.snc.sa.metric.common.model.MetricMidMessage;
import com.snc.sa.metric.common.model.MetricModelType;
import com.snc.sa.metric.common.model.MetricProbeType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteRunnable;

public class MetricLearnerProbe extends MetricProbe {

    protected AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());

    public MetricLearnerProbe() {
        super(new HashMap<>());
    }

    public MetricLearnerProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void processAnalytics() {

        newResult();

        String message = getParameter("MetricInstanceMessage");
        if (StringUtil.nil(message)) {
            setError("Empty serialized object");
            return;
        }

        // A null result means the text could not be turned into a message. This returns before any
        // reply is built.
        MetricInstanceMessage msgFromInstance = (MetricInstanceMessage)AnalyticsUtil.deserializeObject(message, MetricInstanceMessage.class);
        if (msgFromInstance == null) { // invalid message
            String errorMsg = "Empty incoming message from instance side is received at MID side";
            fLog.warn(errorMsg);
            setError(errorMsg);
            return;
        }
        
        // Built before the checks, so the invalid-input and not-started branches still produce a
        // serialized reply.
        MetricMidMessage msgFromMid = new MetricMidMessage();
        
        if (!msgFromInstance.isValid()) {// invalid message
            String errorMsg = "Invalid incoming message from instance side received at MID side";
            fLog.error(errorMsg);
            msgFromMid.setExecutionState(MetricExecutionState.INVALID_INPUT);
            msgFromMid.setExecutionMessage(errorMsg);
        } else {
            ExtensionState pipelineState = PipelineManager.getState();
            // Learning is refused unless the pipeline is in exactly the STARTED state.
            if (pipelineState != ExtensionState.STARTED) {
                String infoMsg = "Metric pipeline is not started yet.";
                msgFromMid.setExecutionState(MetricExecutionState.FAILED);
                msgFromMid.setExecutionMessage(infoMsg);
            } else {
                // When the flag is false, nothing is scheduled and the execution state stays at
                // the MetricMidMessage default. That default then decides whether setError runs
                // below.
                if(msgFromInstance.getStartLearnerFlag()){
                    try {
                        Set<String> ciSysIds = msgFromInstance.getCiSysIds();
                        MetricModelType modelTypeToSync = msgFromInstance.getModelTypeToSync();
                        IgniteClusterManager manager = MIDServer.getSingleton(IgniteClusterManager.class);
                        IgniteCompute compute = manager.getCompute();
                        for(String ciSysId : ciSysIds){                                                       
                            // affinityRun sends the job to the node holding ciSysId in the
                            // "ciType" cache. The intersection cast makes the lambda Serializable
                            // so Ignite can ship it, and the lambda captures only ciSysId and
                            // modelTypeToSync. The blocking form waits for each job, so a failing
                            // CI ends the loop and skips the remaining CIs.
                            compute.affinityRun("ciType", ciSysId, (IgniteRunnable & Serializable)() -> new TimeSeriesAdapter().syncAndStore(ciSysId, modelTypeToSync));
                        }
                        
                        // Set only after every affinityRun call has returned without throwing.
                        String infoMsg = "Metric learner is working as expected.";
                        msgFromMid.setExecutionState(MetricExecutionState.SUCCEED);
                        msgFromMid.setExecutionMessage(infoMsg);
                    } catch (Exception ex) {
                        // The exception message becomes the reply text and is later passed to
                        // setError.
                        fLog.error("Failed to execute learner", ex);
                        msgFromMid.setExecutionState(MetricExecutionState.FAILED);
                        msgFromMid.setExecutionMessage(ex.getMessage());
                    }
                }
            }
        }
        
        // The reply is attached whether or not the run succeeded, so the instance can read the
        // execution state and message on failure too.
        setAttribute("MetricMidMessage", AnalyticsUtil.serializeObject(msgFromMid));        
        if (msgFromMid.getExecutionState() != MetricExecutionState.SUCCEED) {
            setError(msgFromMid.getExecutionMessage());            
        }
        
        // Skipped by the two early returns above.
        fParameters.remove("MetricInstanceMessage");// clean up
    }

    @Override
    MetricProbeType getAnalyticsProbeType() {
        return MetricProbeType.LEARNER;
    }
}
