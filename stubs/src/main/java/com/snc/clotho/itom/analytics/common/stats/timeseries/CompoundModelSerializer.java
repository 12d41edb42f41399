// Stand-in for the analytics library's serializer (com.snc.clotho.itom.analytics.common.stats.timeseries.CompoundModelSerializer).
// Format (DataOutputStream): byte version=1, byte tag=4, then for the time series, local level and
// non-parametric components in that order: int length (0 = absent) followed by that component's own serialized bytes.
// Empty input <-> null.
package com.snc.clotho.itom.analytics.common.stats.timeseries;

import com.snc.clotho.itom.analytics.common.stats.nonparametric.StationaryNonParametricModelSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class CompoundModelSerializer {

    static final byte VERSION = 1;
    static final byte TAG_COMPOUND = 4;

    private CompoundModelSerializer() {
    }

    public static byte[] serialize(CompoundModel model) {
        if (model == null) return new byte[0];
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            out.writeByte(TAG_COMPOUND);
            writePart(out, ITimeSeriesModelSerializer.serialize(model.getTimeSeriesModel()));
            writePart(out, IKalmanFilterModelSerializer.serialize(model.getLocalLevelKalmanFilterModel()));
            writePart(out, StationaryNonParametricModelSerializer.serialize(model.getStationaryNonParametricModel()));
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CompoundModel deserialize(byte[] content) throws IOException {
        if (content == null || content.length == 0) return null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
        byte version = in.readByte();
        byte tag = in.readByte();
        if (version != VERSION || tag != TAG_COMPOUND) {
            throw new IOException("Not a compound model (version " + version + ", tag " + tag + ")");
        }
        ITimeSeriesModel ts = ITimeSeriesModelSerializer.deserialize(readPart(in, content.length));
        LocalLevelKalmanFilterModel ll = IKalmanFilterModelSerializer.deserialize(readPart(in, content.length));
        return new CompoundModel(ts, ll, StationaryNonParametricModelSerializer.deserialize(readPart(in, content.length)));
    }

    private static void writePart(DataOutputStream out, byte[] part) throws IOException {
        out.writeInt(part.length);
        out.write(part);
    }

    private static byte[] readPart(DataInputStream in, int maxLength) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > maxLength) throw new IOException("Bad component length " + length);
        byte[] part = new byte[length];
        in.readFully(part);
        return part;
    }
}
