/*
 * Talks to an instance's metric REST endpoints: it fetches reference sets, stored time-series
 * models, metric schemas and live or staged metric configuration, and posts metric batches and
 * time series. Read calls build a query string from name/value pairs, append it to a fixed path
 * suffix, fetch through the inherited request helpers and deserialize the body. Time-series models
 * are instead streamed with JSONStreamParser, one result element at a time through parseTuples.
 * Writes serialize once and share a single retry loop in sendMessage. Several calls are timed with
 * PerfMetricRegistry timers named by method and resource.
 */
package com.quavonia.metric.rest.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.glide.communications.json.JSONStreamParser;
import com.glide.communications.json.Tuple;
import com.glide.util.Base64;
import com.glide.util.StringUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.PerfMetricRegistry;
import com.quavonia.mid.Instance;
import com.snc.clotho.itom.metric.common.model.AnomalyConstants;
import com.snc.sa.analytics.common.model.AnalyticsException;
import com.snc.sa.analytics.common.util.AnalyticsUtil;
import com.snc.sa.analytics.common.util.TimeUtil;
import com.snc.sa.metric.common.model.MetricModelType;
import com.snc.sa.metric.common.model.read.CiMetricDataSeries;
import com.snc.sa.metric.common.model.read.MetricSchema;
import com.snc.sa.metric.common.model.read.MetricSchemaResponse;
import com.snc.sa.metric.common.model.read.ReferenceSetMessageSerializer;
import com.snc.sa.metric.common.model.read.ts.CiTimeSeriesResponse;
import com.snc.sa.metric.common.model.read.ts.MetricTimeSeriesResponse;
import com.snc.sa.metric.common.model.write.MetricMessageSerializer;
import com.snc.sa.metric.common.model.write.SubjectMetricBatch;
import com.snc.sa.metric.common.model.write.ts.TimeSeriesMessageSerializer;
import com.snc.sa.metric.common.util.MetricConfigUtil;
import com.snc.sa.metric.config.MetricConfig;
import com.snc.sa.metric.config.MetricConfigMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Relies on the inherited getRequest, getRequestString, postRequest, generateUrl and fInstance for
 * all HTTP work.
 */
public class InstanceRestClient extends BaseInstanceRestClient implements IInstanceRestClient{

	private AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

	/**
	 * Timer names are joined by MetricRegistry.name with dots, so a metric post is timed as
	 * "Rest.post.metrics" and a reference-set read as "Rest.get.referenceSet".
	 */
	private static String METRIC_REGISTRY_NAME = "Rest";
	private static String POST_METHOD = "post";
	private static String GET_METHOD = "get";
	private static String INSTANCE_METRIC_REGISTRY_RESOURCE = "metrics";
	private static String REF_SET_METRIC_REGISTRY_RESOURCE = "referenceSet";
	private static String TIME_SERIES_METRIC_REGISTRY_RESOURCE = "timeSeries";

	public InstanceRestClient(Instance instance) {
		super(instance);
	}

	/**
	 * All four arguments are always sent as query parameters, with the longs and int written in
	 * decimal.
	 */
	@Override
	public CiMetricDataSeries getReferenceSet(String ciSysId, long startTime, long endTime, int steps) throws HttpException, IOException, JSONException {
		// Look up the timer in the metrics registry:
		Timer timer = PerfMetricRegistry.get().timer(MetricRegistry.name(METRIC_REGISTRY_NAME, GET_METHOD, REF_SET_METRIC_REGISTRY_RESOURCE));
		// Prepare the query for getReferenceSet(...):
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("ciSysId", ciSysId));
		params.add(new BasicNameValuePair("startTime", String.valueOf(startTime)));
		params.add(new BasicNameValuePair("endTime", String.valueOf(endTime)));
		params.add(new BasicNameValuePair("steps", String.valueOf(steps)));
		String query = AnalyticsUtil.buildHttpGetQueryString(params);
		// Prepare a request url from provided params
		String uriSuffix = String.format("%s%s?%s",
				"/api/now/sa/metric",
				"/referenceSet",
				query);
		// Declared outside the try so the bytes are still in scope for deserialization after the
		// timer context closes; the timer therefore measures only the HTTP fetch.
		byte[] data = null;
		/**
		 * 	Grab the timer context.
		 * 	This call will start the timer, and release the timer when this context is closed.
		 * 	To automatically close this context, use try with resources.
		 */
		try (Timer.Context x = timer.time()) {
			// Start a HTTP get request and then return a byte array of response:
			data = getRequest(uriSuffix);
		}
		// Deserialize the returned byte array response to CiMetricDataSeries:
		CiMetricDataSeries response = new ReferenceSetMessageSerializer().deserialize(data);
		// Return the response:
		return response;
	}

	/**
	 * The batch list is serialized once and the same bytes are reused on every retry attempt in
	 * sendMessage.
	 */
	@Override
	public void sendMetrics(List<SubjectMetricBatch> msgs, int retryCnt, int maxRequestTimeoutInMs) throws AnalyticsException, IOException {
		byte[] payload = new MetricMessageSerializer().serialize(msgs);
		// Posting the metrics to instance:
		sendMessage(payload, retryCnt, "/api/now/sa/metric", INSTANCE_METRIC_REGISTRY_RESOURCE, maxRequestTimeoutInMs);
	}

	@Override
	public CiTimeSeriesResponse getTimeSeries(String ciSysId, String metricTypeId, MetricModelType modelType) throws AnalyticsException, HttpException, IOException, JSONException {
		// Rejected before any timer lookup or request is made.
		if (modelType == null) {
			throw new IllegalArgumentException("Must specify which model type to get");
		}
		// Look up the timer in the metrics registry:
		Timer timer = PerfMetricRegistry.get().timer(MetricRegistry.name(METRIC_REGISTRY_NAME, GET_METHOD, TIME_SERIES_METRIC_REGISTRY_RESOURCE));
		// Prepare the query for getTimeSeries(...):
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("ciSysId", ciSysId));
		// A nil metricTypeId leaves the parameter out entirely, so the query then filters on the
		// CI alone.
		if (StringUtil.notNil(metricTypeId)) {
			params.add(new BasicNameValuePair("metricTypeId", metricTypeId));
		}
		if (modelType != MetricModelType.ALL_MODELS) {
			// Only filter by model type when a specific one is requested.
			params.add(new BasicNameValuePair("modelType", modelType.name()));
		}
		String query = AnalyticsUtil.buildHttpGetQueryString(params);
		// Prepare a request url from provided params
		String uriSuffix = String.format("%s?%s",
				"/api/now/oi/metric/model",
				query);
		CiTimeSeriesResponse result = null;
		/**
		 * 	Grab the timer context.
		 * 	This call will start the timer, and release the timer when this context is closed.
		 * 	To automatically close this context, use try with resources.
		 */
		try (Timer.Context x = timer.time()) {
			// Unlike getReferenceSet, the timer here covers both the download and the streaming
			// parse.
			result = streamCiTimeSeries(uriSuffix, ciSysId, metricTypeId, modelType);
		}
		// Return the result
		return result;
	}

	@Override
	public void sendTimeSeries(CiTimeSeriesResponse ciModelSeries) throws AnalyticsException, IOException {
		// A retry count of 0 gives exactly one attempt.
		sendTimeSeries(ciModelSeries, 0);
	}

	@Override
	public void sendTimeSeries(CiTimeSeriesResponse ciModelSeries, int retryCnt) throws AnalyticsException, IOException {
		// No request timeout is passed here, so sendMessage forwards 0 to postRequest.
		String uriSuffix = String.format("%s%s",
				"/api/now/sa/metric",
				"/timeSeriesBatch");
		byte[] payload = new TimeSeriesMessageSerializer().serialize(ciModelSeries);
		// Sending time-series to instance:
		sendMessage(payload, retryCnt, uriSuffix, TIME_SERIES_METRIC_REGISTRY_RESOURCE);
	}

	@Override
	public Map<String, MetricSchema> getMetricSchemas() throws AnalyticsException, HttpException, IOException, JSONException {
		String uriSuffix = String.format("%s%s",
				"/api/now/sa/metric",
				"/metricSchemas");
		String json = getRequestString(uriSuffix);
		// The result part of the reply is extracted with AnalyticsUtil.getResult before it is
		// mapped onto MetricSchemaResponse; this call is not timed.
		MetricSchemaResponse response = (MetricSchemaResponse) AnalyticsUtil.deserializeObject(AnalyticsUtil.getResult(json), MetricSchemaResponse.class);
		return response.getSchemas();
	}

	@Override
	public MetricConfigMetadata getConfiguration() throws HttpException, IOException, JSONException, AnalyticsException {
		try {
			String uriSuffix = String.format("%s%s",
					"/api/now/sa/metric",
					"/config");

			// The config arrives encoded and compressed inside the result, so it is decoded and
			// decompressed before a plain deserialize.
			String json = AnalyticsUtil.decodeDecompress(AnalyticsUtil.getResult(getRequestString(uriSuffix)));
			return (MetricConfigMetadata) AnalyticsUtil.deserializeObjectPlain(json, MetricConfigMetadata.class);
		} catch (AnalyticsException ex) {
			// Any AnalyticsException from extraction, decoding or deserializing is replaced by one
			// with a fixed message; HTTP, IO and JSON exceptions pass through unchanged.
			throw new AnalyticsException("Failed to read metric configuration from Instance");
		}
	}


	@Override
	public MetricConfig getStagedConfiguration(String sysid) throws HttpException, IOException, JSONException {
		// Prepare the query for getStagedConfiguration(...):
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sys_id", sysid));
		String query = AnalyticsUtil.buildHttpGetQueryString(params);
		// Prepare a request url from provided params
		String uriSuffix = String.format("%s%s?%s",
				"/api/now/sa/metric",
				"/stagedConfig",
				query);
		String json = getRequestString(uriSuffix);
		String decodeJson = AnalyticsUtil.decodeDecompress(AnalyticsUtil.getResult(json));
		// Uses MetricConfigUtil's custom deserializer, unlike getConfiguration, which uses the
		// plain AnalyticsUtil one.
		return (MetricConfig)MetricConfigUtil.deserializeObjectCustom(decodeJson, MetricConfig.class);
	}

	/**
	 * streamCiTimeSeries: Streams the time-series models of a CI, using the TIME_SERIES model type.
	 *
	 * @param uri
	 * @param ciSysId
	 * @param metricSysId
	 * @return
	 * @throws AnalyticsException
	 * @throws HttpException
	 * @throws IOException
	 */
	protected CiTimeSeriesResponse streamCiTimeSeries(String uri,
			String ciSysId, String metricSysId) throws AnalyticsException, HttpException, IOException {
		// Fixes the model type to TIME_SERIES for callers that do not choose one.
		return streamCiTimeSeries(uri, ciSysId, metricSysId, MetricModelType.TIME_SERIES);
	}

	/**
	 * streamCiTimeSeries: Overloaded method to take a MetricModelType parameter.
	 *
	 * @param uri
	 * @param ciSysId
	 * @param metricSysId
	 * @param modelType
	 * @return
	 * @throws AnalyticsException
	 * @throws HttpException
	 * @throws IOException
	 */
	protected CiTimeSeriesResponse streamCiTimeSeries(String uri,
			String ciSysId, String metricSysId, MetricModelType modelType) throws AnalyticsException, HttpException, IOException {
		// Guava's checkArgument throws IllegalArgumentException when StringUtil.notNil rejects the
		// uri.
		Preconditions.checkArgument(StringUtil.notNil(uri));
		String methodUrl = generateUrl(uri);
		GetMethod getMethod = new GetMethod(methodUrl);
		CiTimeSeriesResponse response = new CiTimeSeriesResponse();
		try {
			int statusCode = fInstance.getHTTPClient().executeMethod(getMethod);
			// Any non-200 status aborts with the CI, metric, status and full response body in the
			// message.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new AnalyticsException(String.format("HTTP GET failed for CI '%s' and metric '%s' with status code: %s response:[%s]",
						ciSysId, metricSysId, statusCode, getMethod.getResponseBodyAsString()));
			}
			InputStream inputStream = getMethod.getResponseBodyAsStream();

			List<MetricTimeSeriesResponse> metricResponses = Lists.newArrayList();
			// Any exception while parsing, including a NumberFormatException thrown by
			// parseTuples, is logged and rethrown as an AnalyticsException.
			try {
				// Each getNext call yields the tuples of one element under "/results/results", and
				// each element becomes one MetricTimeSeriesResponse.
				JSONStreamParser parser = new JSONStreamParser("/results/results", inputStream, 1, false);
				while (parser.hasNext()) {
					List<Tuple> currentTuples = parser.getNext();
					// Retrieves all metric component models and returns a MetricTimeSeriesResponse.
					MetricTimeSeriesResponse metricResponse = parseTuples(currentTuples);
					metricResponses.add(metricResponse);
					// Update the CiTimeSeriesResponse with new information.
					response.setCiSysId(ciSysId);
				}
				// With no elements the response gets an empty list and its CI id is never set,
				// since that happens only inside the loop.
				response.setMetricResponses(metricResponses);
			} catch (Exception e) {
				// This happens in the middle of reading the output stream
				fLog.error("JSONStreamParser threw an exception while reading the data for ciSysId: {0}, metricTypeId: {1}. Exception: {2}",
						new Object[]{ciSysId, metricSysId, e});
				throw new AnalyticsException(String.format("Failed to read the time series of CI '%s' and metric '%s': %s", ciSysId, metricSysId, e));
			}
		} finally {
			if (getMethod != null) {
				// Runs in finally so the connection is released after a bad status, a parse
				// failure or success alike.
				getMethod.releaseConnection();
			}
		}
		return response;
	}

	/**
	 * Flattens one result element into a MetricTimeSeriesResponse. Unknown keys are ignored, and a
	 * repeated key keeps its last value. Keys that never appear keep their defaults: empty
	 * strings, trained time 0, an empty model and an expiration of now plus the default. For
	 * example, the tuples metric_type_id "cpu" and trained_time "1000" give metric "cpu", trained
	 * time 1000 and every other field at its default.
	 */
	protected MetricTimeSeriesResponse parseTuples(List<Tuple> tuples) {
		// Place tuples into temp variables
		String currentMetricTypeId = "";
		String currentClassifier = "";
		String currentModelType = "";
		String currentResourceId = "";
		long currentTrainedTime = 0;
		byte[] currentContent = new byte[0];
		// Computed on every call, even when an expiration_time tuple later overrides it.
		long currentExpirationTime = TimeUtil.getCurrentTime() + AnomalyConstants.MODEL_DEFAULT_EXPIRATION_TIME_MS;

		for (Tuple t : tuples) {
			switch (t.getKey()) {
			case "metric_type_id":
				currentMetricTypeId = t.getValue();
				break;
			case "classifier":
				currentClassifier = t.getValue();
				break;
			case "trained_time":
				// A null or non-numeric value throws NumberFormatException, which
				// streamCiTimeSeries wraps.
				currentTrainedTime = Long.parseLong(t.getValue());
				break;
			case "content":
				String currentContentStr = t.getValue();
				if (null != currentContentStr) {
					// A null content value leaves the empty byte array in place rather than
					// failing in the decoder.
					currentContent = Base64.decode(t.getValue());
				}
				break;
			case "model_type":
				currentModelType = t.getValue();
				break;
			case "expiration_time":
				String expirationString = t.getValue();
				// A nil expiration string keeps the default computed above.
				if (!StringUtil.nil(expirationString)) {
					currentExpirationTime = Long.parseLong(expirationString);
				}
				break;
			case "resource_id":
				currentResourceId = t.getValue();
				break;
			}
		}

		return new MetricTimeSeriesResponse.Builder()
				.setResourceId(currentResourceId)
				.setMetricTypeId(currentMetricTypeId)
				.setClassifier(currentClassifier)
				.setTrainedTime(currentTrainedTime)
				.setSerializedModel(currentContent)
				.setModelType(currentModelType)
				.setExpirationTime(currentExpirationTime)
				.build();
	}

	private <T> void sendMessage(byte[] payload, int retryCnt, String urlSuffix, String resource) throws AnalyticsException, IOException {
		sendMessage(payload, retryCnt, urlSuffix, resource, 0);
	}
	/**
	 * Makes retryCnt + 1 attempts, each timed separately. With retryCnt 2, failures at i = 0, 1
	 * and 2 wait 0, 1000 and 2000 ms before the final throw. A socket timeout ends the loop at
	 * once with no retry. A negative retryCnt makes no attempt and throws immediately.
	 */
	private <T> void sendMessage(byte[] payload, int retryCnt, String urlSuffix, String resource, int maxRequestTimeoutInMs) throws AnalyticsException, IOException {
		// Look up the timer in the metrics registry:
		Timer timer = PerfMetricRegistry.get().timer(MetricRegistry.name(METRIC_REGISTRY_NAME, POST_METHOD, resource));
		for (int i = 0; i < retryCnt + 1; i++) {
			try (Timer.Context x = timer.time()) {
				postRequest(urlSuffix,  "application/octet-stream", payload, maxRequestTimeoutInMs);
				// Success leaves at once, so the remaining attempts are never made.
				return;
			} catch (SocketTimeoutException e) {
				// A socket timeout is not retried.
				fLog.error(String.format("Failed to send data to instance, urlSuffix: %s, Max Attempts: %d, Attempted: %d", urlSuffix, i + 1, retryCnt), e);
				throw new AnalyticsException("Failed to send data to instance because of socket timeout exception.");
			} catch (Exception ex) {
				fLog.error(String.format("Failed to send data to instance, urlSuffix: %s, Max Attempts: %d, Attempted: %d", urlSuffix, i + 1, retryCnt), ex);
				// Sleep linearly
				try {
					// The delay grows by one second per failed attempt, so the first retry follows
					// immediately.
					Thread.sleep(1000 * i);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and moves on to the next attempt. Later sleeps
					// then throw at once, so the remaining retries run without delay.
					Thread.currentThread().interrupt();
				}
			}
		}
		// Reached only when every attempt failed with an exception other than a socket timeout.
		throw new AnalyticsException(String.format("Failed to send data to instance. Max Attempts Exceeded: %d", retryCnt));
	}
}
