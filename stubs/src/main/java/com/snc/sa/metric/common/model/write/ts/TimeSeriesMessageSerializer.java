// Stand-in for the metric library's TimeSeriesMessageSerializer (com.snc.sa.metric.common.model.write.ts): the binary body
// of POST /api/now/sa/metric/timeSeriesBatch, a Java-serialized CiTimeSeriesResponse (compile-only path).
package com.snc.sa.metric.common.model.write.ts;

import com.snc.sa.metric.common.model.read.ts.CiTimeSeriesResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class TimeSeriesMessageSerializer {

    public byte[] serialize(CiTimeSeriesResponse response) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(response);
        }
        return bytes.toByteArray();
    }
}
