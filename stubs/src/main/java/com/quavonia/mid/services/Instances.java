// Stand-in for the MID Server's instance registry (com.quavonia.mid.services.Instances): the primary
// instance's URL comes from the system property mid.instance.url (default http://127.0.0.1:8089/).
package com.quavonia.mid.services;

import com.quavonia.mid.Instance;

public class Instances {

    private static final String INSTANCE_URL_PROPERTY = "mid.instance.url";
    private static final String DEFAULT_INSTANCE_URL = "http://127.0.0.1:8089/";

    private static final Instances fInstances = new Instances();

    private final Instance fPrimaryInstance;

    private Instances() {
        fPrimaryInstance = new Instance(System.getProperty(INSTANCE_URL_PROPERTY, DEFAULT_INSTANCE_URL));
    }

    public static Instances get() {
        return fInstances;
    }

    public Instance getPrimaryInstance() {
        return fPrimaryInstance;
    }
}
