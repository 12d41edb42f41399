package com.quavonia.metric.model;

import com.snc.sa.metric.common.model.CiMetricKey;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.affinity.AffinityKeyMapper;

/**
 * Tell cache to assign CI Metric Keys, with the same sys id, to the same 'grid' partition.
 */
public class CiMetricKeyAffinityMapper implements AffinityKeyMapper {

    @Override
    public void reset() {

    }

    @Override
    public Object affinityKey(Object o) {
        if (o instanceof CiMetricKey) {
            return ((CiMetricKey) o).getCiSysId();
        } else if (o instanceof BinaryObject) {
            BinaryObject binaryKey = (BinaryObject) o;
            // Reads the sys id from the binary form, so binary keys co-locate with deserialized
            // ones.
            Object affKey = binaryKey.field("fCiSysId");
            // Keys lacking a sys id all share the empty affinity key, landing in one partition.
            return affKey != null ? affKey : "";
        } else if (o instanceof String) {
            // a plain string key is its own affinity key
            return o;
        }

        // Other key types fail.
        throw new IllegalStateException("Affinity function null for " + o);
    }
}
