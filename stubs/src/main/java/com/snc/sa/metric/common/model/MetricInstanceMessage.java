// Stand-in for the metric library's MetricInstanceMessage (com.snc.sa.metric.common.model): the learner probe's request.
// JSON: {"ciSysIds":["..",..],"startLearnerFlag":true,"modelTypeToSync":"ALL_MODELS"}.
package com.snc.sa.metric.common.model;

import java.util.LinkedHashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

public class MetricInstanceMessage {

    private Set<String> fCiSysIds = new LinkedHashSet<>();
    private boolean fStartLearnerFlag;
    private MetricModelType fModelTypeToSync;

    public Set<String> getCiSysIds() {
        return fCiSysIds;
    }

    public void setCiSysIds(Set<String> ciSysIds) {
        fCiSysIds = ciSysIds == null ? new LinkedHashSet<>() : ciSysIds;
    }

    public boolean getStartLearnerFlag() {
        return fStartLearnerFlag;
    }

    public void setStartLearnerFlag(boolean startLearnerFlag) {
        fStartLearnerFlag = startLearnerFlag;
    }

    public MetricModelType getModelTypeToSync() {
        return fModelTypeToSync;
    }

    public void setModelTypeToSync(MetricModelType modelTypeToSync) {
        fModelTypeToSync = modelTypeToSync;
    }

    /** At least one CI and a model type. */
    @JsonIgnore
    public boolean isValid() {
        return !fCiSysIds.isEmpty() && fModelTypeToSync != null;
    }
}
