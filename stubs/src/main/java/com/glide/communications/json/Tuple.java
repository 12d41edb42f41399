// Stand-in for Glide's JSON key/value pair (com.glide.communications.json.Tuple).
package com.glide.communications.json;

public class Tuple {

    private final String fKey;
    private final String fValue;

    public Tuple(String key, String value) {
        fKey = key;
        fValue = value;
    }

    public String getKey() {
        return fKey;
    }

    public String getValue() {
        return fValue;
    }
}
