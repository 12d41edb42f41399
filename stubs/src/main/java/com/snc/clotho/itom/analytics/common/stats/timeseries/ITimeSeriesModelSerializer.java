// Stand-in for the analytics library's serializer (com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModelSerializer).
// Format (DataOutputStream): byte version=1, byte tag=1 (ControlBandModel), double mean, double sd, double k,
// long horizonTime. Empty input <-> null.
package com.snc.clotho.itom.analytics.common.stats.timeseries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class ITimeSeriesModelSerializer {

    static final byte VERSION = 1;
    static final byte TAG_CONTROL_BAND = 1;

    private ITimeSeriesModelSerializer() {
    }

    public static byte[] serialize(ITimeSeriesModel model) {
        if (model == null) return new byte[0];
        if (!(model instanceof ControlBandModel)) {
            throw new IllegalArgumentException("Unsupported time series model " + model.getClass().getName());
        }
        ControlBandModel band = (ControlBandModel) model;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(VERSION);
            out.writeByte(TAG_CONTROL_BAND);
            out.writeDouble(band.fMean);
            out.writeDouble(band.fSd);
            out.writeDouble(band.fK);
            out.writeLong(band.fHorizonTime);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ITimeSeriesModel deserialize(byte[] content) throws IOException {
        if (content == null || content.length == 0) return null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
        byte version = in.readByte();
        byte tag = in.readByte();
        if (version != VERSION || tag != TAG_CONTROL_BAND) {
            throw new IOException("Not a time series model (version " + version + ", tag " + tag + ")");
        }
        return new ControlBandModel(in.readDouble(), in.readDouble(), in.readDouble(), in.readLong());
    }
}
