// Stand-in for Glide's GUID generator (com.glide.util.Guid).
package com.glide.util;

import java.util.UUID;

public class Guid {

    private Guid() {
    }

    /** A random GUID as 32 lower-case hex digits. */
    public static String generateRand() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
