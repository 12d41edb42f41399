// Stand-in for Glide's string-to-string map (com.glide.collections.StringMap).
package com.glide.collections;

import java.util.HashMap;
import java.util.Map;

public class StringMap extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public StringMap() {
    }

    public StringMap(Map<String, String> map) {
        super(map);
    }
}
