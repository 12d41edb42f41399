/*
 * Serves a JAX-RS resource at /metrics with a GET ping that returns "ack" and a POST that takes a
 * JSON array of raw metrics. For each posted metric in order, its node and resource are first
 * copied into its CI identifier map, and then the metric goes to the handler from MetricFactory.
 * One timer covers the whole batch. Any exception ends the loop and answers 400 and increments a
 * bad-request counter, but metrics earlier in the same batch have already been handed on by then.
 */
package com.quavonia.metric.api;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Timer;
import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.PerfMetricRegistry;
import com.quavonia.metric.model.RawMetric;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/metrics")
public class MetricReceiverRest {

    protected AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());

    /**
     * Times each POST call. The name comes from the runtime class, so a subclass reports under its
     * own name.
     */
    final Timer fTimer = PerfMetricRegistry.get().timer(PerfMetricRegistry.name(this.getClass()));

    /**
     * Counts the POST calls that ended in an exception, under the class name plus "bad_request".
     */
    private final Counter fInvalidRequests = PerfMetricRegistry.get().counter(PerfMetricRegistry.name(this.getClass(), "bad_request"));

    @GET
    @Path("/ping")
    public String sayHello() {
        return "ack";
    }

    @POST
    @Consumes({ "application/json" })
    public Response receiveMetricData(RawMetric[] metrics) {
        // The try-with-resources closes the timer context on success and on failure, so failed
        // requests are timed as well.
        try (Timer.Context ctx = fTimer.time()) {

            // An empty array goes straight to 200. A null array throws NullPointerException here,
            // and the catch below turns that into 400.
            for (RawMetric metric : metrics) {

                // Enrichment must come before handing off so that the handler sees the node and
                // resource keys in the CI identifier.
                this.enrichCiIdentifier(metric);

                // The handler is fetched from the factory again for every metric, not once per
                // batch.
                MetricFactory.getMetricHandler().handleMetric(metric);
            }

            return Response.ok().build();
        }
        catch (Exception ex) {
            fLog.error("Failed to process request", ex);
            fInvalidRequests.inc();
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Checks the {@link RawMetric} object's node/resource properties and uses those to enrich the CIIdentifier property
     */
    private void enrichCiIdentifier(RawMetric metric) {

        Map<String, String> ciIdentifier = metric.getCiIdentifier();

        // A missing map is created and set back on the metric so that the keys added below stay
        // with it.
        if (ciIdentifier == null) {
            ciIdentifier = Maps.newHashMap();
            metric.setCiIdentifier(ciIdentifier);
        }

        // Node is added before resource. If node and resource hold the same value, for example
        // both "web01", only the "node" key gets it, because the resource check then finds that
        // value already present.
        addKey(ciIdentifier, "node", metric.getNode());
        addKey(ciIdentifier, "resource", metric.getResource());
    }

    private void addKey(Map<String, String> ciIdentifier, String keyToAdd, String valueToAdd) {
        // A value that StringUtil.nil accepts adds nothing, and the map is left as it was.
        if (StringUtil.nil(valueToAdd)) {
            return;
        }

        boolean valueAlreadyInCiIdentifier = false;

        // The check is on values, not keys. If {"host": "web01"} already holds the value, adding
        // node "web01" is skipped. If "node" already maps to "web02", a new value "web01"
        // overwrites it through put.
        for (String value : ciIdentifier.values()) {
            if (value.equals(valueToAdd)) {
                valueAlreadyInCiIdentifier = true;
                break;
            }
        }

        if (!valueAlreadyInCiIdentifier) {
            ciIdentifier.put(keyToAdd, valueToAdd);
        }
    }
}
