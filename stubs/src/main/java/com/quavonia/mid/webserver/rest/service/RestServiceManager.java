// Stand-in for the MID Server's REST service manager base (com.quavonia.mid.webserver.rest.service.RestServiceManager):
// a subscribed manager is told by MidWebServer through shutdown() when the web server stops.
package com.quavonia.mid.webserver.rest.service;

import com.quavonia.mid.webserver.MidWebServer;

public abstract class RestServiceManager {

    public abstract void addApi();

    public abstract void removeApi();

    public abstract void shutdown();

    public abstract void restarting();

    public void subscribeToWebServerEvents() {
        MidWebServer.getInstance().addServiceManager(this);
    }

    public void unsubscribeFromWebServerEvents() {
        MidWebServer.getInstance().removeServiceManager(this);
    }
}
