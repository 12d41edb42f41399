// Stand-in for the MID Server's view of a ServiceNow instance (com.quavonia.mid.Instance): its base URL
// (always ending with "/") and HTTP clients that share one thread-safe connection pool.
package com.quavonia.mid;

import com.glide.communications.HTTPClient;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class Instance {

    private static final int MAX_CONNECTIONS = 20;

    private final String fURL;
    private final MultiThreadedHttpConnectionManager fConnectionManager = new MultiThreadedHttpConnectionManager();

    public Instance(String url) {
        fURL = url.endsWith("/") ? url : url + "/";
        fConnectionManager.getParams().setDefaultMaxConnectionsPerHost(MAX_CONNECTIONS);
        fConnectionManager.getParams().setMaxTotalConnections(MAX_CONNECTIONS);
    }

    public String getURL() {
        return fURL;
    }

    /** A new client on the shared pool, so that a timeout set on it does not affect other callers. */
    public HTTPClient getHTTPClient() {
        return new HTTPClient(fConnectionManager);
    }
}
