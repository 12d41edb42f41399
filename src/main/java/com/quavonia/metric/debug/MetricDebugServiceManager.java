/*
 * Registers and removes the metric debug REST API on the MID web server, named by the package of
 * MetricDebugService and served at /debug, and keeps web server event subscriptions in step with
 * it.
 */
package com.quavonia.metric.debug;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.debug.api.MetricDebugService;
import com.quavonia.mid.webserver.MidWebServer;
import com.quavonia.mid.webserver.rest.service.RestServiceManager;

public class MetricDebugServiceManager extends RestServiceManager {
    protected AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());

    public void addApi() {
        if (MidWebServer.getInstance().isRunning()) {
            try {
                MidWebServer.getInstance().addRestApi(MetricDebugService.class.getPackage().getName(),
                        "/debug");
            } catch (Exception e) {
                fLog.error("We could not add the debug api. Error is " + e.toString());
                // A failed registration returns before subscribing to web server events.
                return ;
            }
        } else {
            fLog.error("Could not start the debug api because the web server is not running");
        }

        // Reached after a successful registration and also when the server was not running, so
        // events are subscribed to even with no API in place.
        subscribeToWebServerEvents();
    }

    public void removeApi() {
        if (MidWebServer.getInstance().isRunning()) {
            MidWebServer.getInstance().removeRestApi(MetricDebugService.class.getPackage().getName());
            unsubscribeFromWebServerEvents();
        } else {
            fLog.error("Could not stop the debug api because the web server is not running");
            unsubscribeFromWebServerEvents();
        }
    }

    public void shutdown() {

    }

    public void restarting() {

    }
}
