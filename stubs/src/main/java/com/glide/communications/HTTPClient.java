// Stand-in for Glide's HTTP client (com.glide.communications.HTTPClient): a commons-httpclient 3.1 client
// that performs the calls to the instance.
package com.glide.communications;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;

public class HTTPClient extends HttpClient {

    public HTTPClient(HttpConnectionManager connectionManager) {
        super(connectionManager);
    }

    public void setHttpSocketTimeoutMillisecs(int millis) {
        getParams().setSoTimeout(millis);
    }
}
