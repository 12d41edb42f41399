/*
 * Base for clients that call REST endpoints on an instance through that instance's HTTP client.
 * Every request URL is built by generateUrl, which joins the instance URL and the method path and
 * appends the sysparm_rest_integration_pool parameter. getRequestString and getRequest run a GET
 * and return the body as text or bytes, and postRequest sends a byte payload. All three throw
 * AnalyticsException for any status other than 200 and release the connection in a finally block.
 */
package com.quavonia.metric.rest.client;

import com.glide.communications.HTTPClient;
import com.glide.util.StringUtil;
import com.google.common.base.Preconditions;
import com.quavonia.mid.Instance;
import com.snc.sa.analytics.common.model.AnalyticsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;

public abstract class BaseInstanceRestClient {

	protected Instance fInstance;

	public BaseInstanceRestClient(Instance instance){

		Preconditions.checkArgument(instance != null, "Instance must be specified");
		fInstance = instance;
	}

	/**
	 * Example: instance URL base and method api/x?a=1 give
	 * base/api/x?a=1&sysparm_rest_integration_pool; with no '?' in the method the separator is '?'
	 * instead. A leading slash on methodUrl is kept, so it follows the slash added to the instance
	 * URL.
	 */
	protected String generateUrl(String methodUrl) {

		String instanceUrl = fInstance.getURL();
		if (!instanceUrl.endsWith("/")) {
			// Append a slash if the instance url doesn't end with one.
			instanceUrl += '/';
		}

		// Construct the REST method url
		// Include "sysparm_rest_integration_pool" parameter as part of the
		// request.

		methodUrl += (methodUrl.indexOf('?') > -1) ? "&" : "?";
		methodUrl += "sysparm_rest_integration_pool";

		instanceUrl += methodUrl;

		return instanceUrl;
	}

	
	/**
	 * Fetch response body from the instance
	 * @param uri
	 * @throws com.snc.sa.analytics.common.model.AnalyticsException
	 * @throws org.apache.http.HttpException
	 * @throws java.io.IOException
	 */
	public String getRequestString(String uri) throws AnalyticsException, HttpException, IOException {
		String bodyString = null;
		// The uri check throws IllegalArgumentException before any URL or request is built.
		Preconditions.checkArgument(StringUtil.notNil(uri));
		String methodUrl = generateUrl(uri);
		GetMethod getMethod = new GetMethod(methodUrl);

		try {
			int statusCode = fInstance.getHTTPClient().executeMethod(getMethod);
			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				bodyString = getMethod.getResponseBodyAsString();
				break;
			default:
				throw new AnalyticsException(String.format("HTTP GET failed with status code: %s", statusCode));
			}
		} finally {
			// Runs both after a 200 response and when the non-200 exception is thrown, so the
			// connection is released either way.
			if (getMethod != null) {
				getMethod.releaseConnection();
			}
		}
		return bodyString;
	}
	
	/**
	 * Fetch response body from the instance
	 *
	 * @param uri
	 * @throws com.snc.sa.analytics.common.model.AnalyticsException
	 * @throws org.apache.http.HttpException
	 * @throws java.io.IOException
	 */
	public byte[] getRequest(String uri) throws AnalyticsException, HttpException, IOException {

		byte[] requestData = null;

		Preconditions.checkArgument(StringUtil.notNil(uri));
		String methodUrl = generateUrl(uri);
		GetMethod getMethod = new GetMethod(methodUrl);

		try {
			int statusCode = fInstance.getHTTPClient().executeMethod(getMethod);

			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				IOUtils.copy(getMethod.getResponseBodyAsStream(), baos);
				requestData = baos.toByteArray();

				break;
			default:
				// Unlike getRequestString, this error message also includes the response body read
				// as a string.
				throw new AnalyticsException(String.format("HTTP GET failed with status code: %s response:[%s]",
						statusCode, getMethod.getResponseBodyAsString()));
			}
		} finally {
			if (getMethod != null) {
				getMethod.releaseConnection();
			}
		}

		return requestData;
	}

	public int postRequest(String methodUrl, String contentType, byte[] payload, int maxRequestTimeoutInMs) throws AnalyticsException, IOException, HttpException {
		Preconditions.checkArgument(StringUtil.notNil(methodUrl), "methodUrl must be specified");
		Preconditions.checkArgument(StringUtil.notNil(contentType), "contentType must be specified");
		Preconditions.checkArgument(payload != null, "Payload must be specified");

		PostMethod postMethod = null;
		int responseCode = -1;

		// Generate the url
		String request = generateUrl(methodUrl);
		try {
			postMethod = new PostMethod(request);

			ByteArrayRequestEntity requestEntity = null;

			if (StringUtil.notNil(contentType)) {
				requestEntity = new ByteArrayRequestEntity(payload, contentType);
			} else {
				requestEntity = new ByteArrayRequestEntity(payload);
			}

			postMethod.setRequestEntity(requestEntity);

			HTTPClient client = fInstance.getHTTPClient();
			// A zero or negative timeout leaves the client's socket timeout as it was; a positive
			// one is set on the client object and is not reset here afterwards.
			if (maxRequestTimeoutInMs > 0) {
				client.setHttpSocketTimeoutMillisecs(maxRequestTimeoutInMs);
			}
			responseCode = client.executeMethod(postMethod);
			// Only 200 counts as success, so other 2xx codes such as 201 also raise
			// AnalyticsException.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				return responseCode;
			} else {
				throw new AnalyticsException(String.format("Failed to send metric data, Response Code: %d", responseCode));
			}

		} finally {
			// Releases the connection whether the post succeeded, got a non-200 code or threw
			// during execution.
			if (postMethod != null) {
				postMethod.releaseConnection();
			}
		}

	}

}
