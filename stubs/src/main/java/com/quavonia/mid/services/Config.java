// Stand-in for the MID Server's config.xml parameters (com.quavonia.mid.services.Config): each parameter is
// read from the system property of the same name.
package com.quavonia.mid.services;

public class Config {

    private static final Config fConfig = new Config();

    private Config() {
    }

    public static Config get() {
        return fConfig;
    }

    /** The parameter as an int, or the default when it is absent or not a number. */
    public int getIntProperty(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }
}
