// Stand-in for the analytics library's serializer
// (com.snc.clotho.itom.analytics.common.stats.nonparametric.StationaryNonParametricModelSerializer).
// Format (DataOutputStream): byte version=1, byte tag=3, int n, n doubles. Empty input <-> null.
package com.snc.clotho.itom.analytics.common.stats.nonparametric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class StationaryNonParametricModelSerializer {

    static final byte VERSION = 1;
    static final byte TAG = 3;

    private StationaryNonParametricModelSerializer() {
    }

    public static byte[] serialize(StationaryNonParametricModel model) {
        if (model == null) return new byte[0];
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            out.writeByte(TAG);
            out.writeInt(model.fQuantiles.length);
            for (double q : model.fQuantiles) {
                out.writeDouble(q);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static StationaryNonParametricModel deserialize(byte[] content) throws IOException {
        if (content == null || content.length == 0) return null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
        byte version = in.readByte();
        byte tag = in.readByte();
        if (version != VERSION || tag != TAG) {
            throw new IOException("Not a non-parametric model (version " + version + ", tag " + tag + ")");
        }
        int n = in.readInt();
        if (n < 0 || n > (content.length - 6) / 8) throw new IOException("Bad quantile count " + n);
        double[] quantiles = new double[n];
        for (int i = 0; i < n; i++) {
            quantiles[i] = in.readDouble();
        }
        return new StationaryNonParametricModel(quantiles);
    }
}
