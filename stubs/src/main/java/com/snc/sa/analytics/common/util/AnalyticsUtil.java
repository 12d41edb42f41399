// Stand-in for the analytics library's AnalyticsUtil (com.snc.sa.analytics.common.util):
// JSON (codehaus Jackson 1.9), the instance REST envelope, Base64+GZIP transport encoding and query strings.
package com.snc.sa.analytics.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public final class AnalyticsUtil {

    private static final ObjectMapper fMapper = newMapper();

    private AnalyticsUtil() {
    }

    /** A mapper that ignores unknown properties and writes beans without properties as {}. */
    private static ObjectMapper newMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        return mapper;
    }

    /** JSON text to an object of the class, or null if the text is empty or cannot be read. */
    public static Object deserializeObject(String json, Class<?> c) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return fMapper.readValue(json, c);
        } catch (Exception e) {
            return null;
        }
    }

    /** Same as deserializeObject: plain bean JSON. */
    public static Object deserializeObjectPlain(String json, Class<?> c) {
        return deserializeObject(json, c);
    }

    /** Bean (or list, map, scalar) to JSON text, or null if it cannot be written. */
    public static String serializeObject(Object o) {
        try {
            return fMapper.writeValueAsString(o);
        } catch (Exception e) {
            return null;
        }
    }

    /** Same as serializeObject: plain bean JSON. */
    public static String serializeObjectPlain(Object o) {
        return serializeObject(o);
    }

    /**
     * Unwraps the REST envelope {"result": X}: a string X gives its value, any other X its JSON text,
     * a missing or null X gives null. Text without a "result" field is returned unchanged.
     */
    public static String getResult(String responseJson) throws IOException {
        if (responseJson == null) {
            return null;
        }
        JsonNode root = fMapper.readTree(responseJson);
        if (root == null || !root.isObject() || !root.has("result")) {
            return responseJson;
        }
        JsonNode result = root.get("result");
        if (result.isNull()) {
            return null;
        }
        if (result.isTextual()) {
            return result.getTextValue();
        }
        return fMapper.writeValueAsString(result);
    }

    /** Base64 decode, GZIP inflate, UTF-8. Null if the input is null or not in that form. */
    public static String decodeDecompress(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] compressed = Base64.getMimeDecoder().decode(encoded);
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Inverse of decodeDecompress: UTF-8, GZIP, Base64 (no line breaks); same as `gzip | base64 -w0`. */
    public static String encodeCompress(String text) {
        if (text == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** URL-encoded name=value pairs joined with '&', without a leading '?'. A null value is written as empty. */
    public static String buildHttpGetQueryString(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (NameValuePair p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.getName(), StandardCharsets.UTF_8));
            sb.append('=');
            sb.append(p.getValue() == null ? "" : URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
