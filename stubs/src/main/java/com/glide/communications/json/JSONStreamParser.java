// Stand-in for Glide's streaming JSON parser (com.glide.communications.json.JSONStreamParser): returns, one by
// one, the objects of the array found at a slash path ("/results/results" = key "results" inside key
// "results"), each as its list of key/value tuples. It reads the whole input with org.json.
package com.glide.communications.json;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONStreamParser {

    private final JSONArray fArray;
    private int fNext;

    /** The int and boolean arguments are accepted and ignored. A path that leads to no array yields no objects. */
    public JSONStreamParser(String path, InputStream in, int option, boolean flag) {
        Object node = new JSONTokener(in).nextValue();
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        }
        fArray = node instanceof JSONArray ? (JSONArray) node : new JSONArray();
    }

    public boolean hasNext() {
        return fNext < fArray.length();
    }

    /** The next object's fields; values are strings (null for JSON null, JSON text for nested values). */
    public List<Tuple> getNext() {
        JSONObject object = fArray.getJSONObject(fNext++);
        List<Tuple> tuples = new ArrayList<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            tuples.add(new Tuple(key, value == JSONObject.NULL ? null : value.toString()));
        }
        return tuples;
    }
}
