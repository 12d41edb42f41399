// Stand-in for Glide's list of strings (com.glide.collections.StringList).
package com.glide.collections;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public StringList() {
    }
}
