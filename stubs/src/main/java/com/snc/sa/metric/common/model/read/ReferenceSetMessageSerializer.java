// Stand-in for the metric library's ReferenceSetMessageSerializer (com.snc.sa.metric.common.model.read):
// reads a CiMetricDataSeries written with Java object serialization.
package com.snc.sa.metric.common.model.read;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ReferenceSetMessageSerializer {

    public CiMetricDataSeries deserialize(byte[] data) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (CiMetricDataSeries) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not a CiMetricDataSeries", e);
        }
    }
}
