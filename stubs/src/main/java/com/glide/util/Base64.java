// Stand-in for Glide's Base64 helper (com.glide.util.Base64): standard alphabet, line breaks tolerated.
package com.glide.util;

public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
