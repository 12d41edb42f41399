/*
 * Serves a JAX-RS resource under "/oi" with a ping and two JSON POST endpoints for debugging the
 * metric pipeline. Each POST builds a new debugger for the request body, runs it, and returns its
 * result serialized as JSON with status 200. A null result becomes a 404 carrying a fixed message.
 * Any exception becomes a 400 carrying the exception text, is logged, and increments a counter
 * that both endpoints share.
 */
package com.quavonia.metric.debug.api;

import com.codahale.metrics.Counter;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.PerfMetricRegistry;
import com.quavonia.metric.debug.MidCacheDebugger;
import com.quavonia.metric.debug.TimeSeriesModelDebugger;
import com.snc.sa.analytics.common.util.AnalyticsUtil;
import com.snc.sa.metric.common.model.CacheKeyPair;
import com.snc.sa.metric.common.model.SeriesKey;
import com.snc.sa.metric.debug.MidCacheMessage;
import com.snc.sa.metric.debug.TimeSeriesModelMessage;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/oi")
public class MetricDebugService {

    protected AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

    /**
     * Registered in PerfMetricRegistry under this class's name with the suffix "bad_request". Only
     * the catch blocks increment it, so 404 replies are not counted.
     */
    private final Counter fInvalidRequests;

    public MetricDebugService() {

        fInvalidRequests = PerfMetricRegistry.get().counter(PerfMetricRegistry.name(getClass(), "bad_request"));
    }

    @GET
    @Path("/ping")
    public String sayHello() {

        // Fixed text, so a caller can check that the resource is deployed without running a
        // debugger.
        return "ack debug rest endpoint";
    }

    @POST
    @Path("/timeSeriesInfo")
    @Consumes(MediaType.APPLICATION_JSON)
    //Response is a wrapper we are using to define an HTTP Response.
    public Response getTimeSeriesModel(SeriesKey seriesKey) {

        try {

            // Debug process
            List<TimeSeriesModelMessage> response = new TimeSeriesModelDebugger().process(seriesKey);

            // Only a null list takes this branch. An empty list still goes through serialization
            // and is returned with status 200.
            if (response == null) {

                String error = "Empty CI sys_id was provided";
                fLog.warn(error);

                // Return a 404 not found
                return Response.status(Response.Status.NOT_FOUND).entity(error).build();
            }

            // Return a correct response data
            String jsonResponse = AnalyticsUtil.serializeObjectPlain(response);
            return Response.ok().entity(jsonResponse).build();

        } catch (Exception ex) {

            // Any exception, including one thrown while serializing, is turned into a 400. The
            // body carries the exception's toString, which is the class name plus the message.
            String error = String.format("Failed to process request= %s", ex.toString());
            fLog.error(error);
            fInvalidRequests.inc();

            // Return a 400 bad request
            return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
        }
    }

    @POST
    @Path("/cacheInfo")
    @Consumes(MediaType.APPLICATION_JSON)
    //Response is a wrapper we are using to define an HTTP Response.
    public Response getCacheInfo(CacheKeyPair cacheKeyPair) {

        try {

            //Debug process
            MidCacheMessage response = new MidCacheDebugger(cacheKeyPair).process();

            // Same null-to-404 rule as the time series endpoint, but with the generic text
            // "Error".
            if (response == null) {

                String error = "Error";
                fLog.warn(error);

                // Return a 404 not found
                return Response.status(Response.Status.NOT_FOUND).entity(error).build();
            }

            //Return a correct response data
            String jsonResponse = AnalyticsUtil.serializeObjectPlain(response);
            return Response.ok().entity(jsonResponse).build();

        } catch (Exception ex) {

            String error = String.format("Failed to process request= %s", ex.toString());
            fLog.error(error);
            fInvalidRequests.inc();

            // Return a 400 bad request
            return Response.status(Response.Status.BAD_REQUEST).entity(error).build();
        }
    }
}
