// Stand-in for the metric library's MetricMessageSerializer (com.snc.sa.metric.common.model.write): the binary body of
// POST /api/now/sa/metric, a Java-serialized ArrayList<SubjectMetricBatch> (bitsets, arrays and unmapped values included).
package com.snc.sa.metric.common.model.write;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MetricMessageSerializer {

    public byte[] serialize(List<SubjectMetricBatch> batches) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<>(batches));
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public List<SubjectMetricBatch> deserialize(byte[] data) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (List<SubjectMetricBatch>) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not a metric message", e);
        }
    }
}
