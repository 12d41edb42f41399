// Stand-in for the analytics library's serializer (com.snc.clotho.itom.analytics.common.stats.timeseries.IKalmanFilterModelSerializer).
// Format (DataOutputStream): byte version=1, byte tag=2 (local level), double level, double variance,
// double processNoise, double observationNoise. Empty input <-> null.
package com.snc.clotho.itom.analytics.common.stats.timeseries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class IKalmanFilterModelSerializer {

    static final byte VERSION = 1;
    static final byte TAG_LOCAL_LEVEL = 2;

    private IKalmanFilterModelSerializer() {
    }

    public static byte[] serialize(LocalLevelKalmanFilterModel model) {
        if (model == null) return new byte[0];
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            out.writeByte(TAG_LOCAL_LEVEL);
            out.writeDouble(model.fLevel);
            out.writeDouble(model.fVariance);
            out.writeDouble(model.fProcessNoise);
            out.writeDouble(model.fObservationNoise);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static LocalLevelKalmanFilterModel deserialize(byte[] content) throws IOException {
        if (content == null || content.length == 0) return null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
        byte version = in.readByte();
        byte tag = in.readByte();
        if (version != VERSION || tag != TAG_LOCAL_LEVEL) {
            throw new IOException("Not a local level model (version " + version + ", tag " + tag + ")");
        }
        return new LocalLevelKalmanFilterModel(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
    }
}
