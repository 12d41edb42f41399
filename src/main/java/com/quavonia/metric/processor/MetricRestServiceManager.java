/*
 * Registers and unregisters the metric REST API package under "/sa" on the shared MID web server,
 * following the rest-listener config. fRunning tracks whether registration succeeded.
 * fClearWarning records that a warning was sent, so the next successful registration sends a
 * CLEAR_ERROR command. applyChange adds the API when it is enabled and not running, and removes it
 * when it is disabled. shutdown and restarting reset fRunning so that a later applyChange
 * registers the API again.
 */
package com.quavonia.metric.processor;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.Config;
import com.quavonia.metric.api.MetricReceiverRest;
import com.quavonia.mid.webserver.MidWebServer;
import com.quavonia.mid.webserver.rest.service.RestServiceManager;
import com.google.common.collect.Maps;
import com.snc.automation_common.mid.extension.api.IMessageSender;

import java.util.Map;

public class MetricRestServiceManager extends RestServiceManager {

	private static final String CMD_PARAMETER_NAME = "ExtensionCommand";
	private static final String CMD_CLEAR_ERROR = "CLEAR_ERROR";

	private Config.RestListenerConfig fConfig;
	private boolean fRunning = false;
	private IMessageSender fMsgSender;
	/**
	 * Set whenever a warning is sent about the API being unavailable, and cleared once the
	 * CLEAR_ERROR message goes out.
	 */
	private boolean fClearWarning = false;

	protected AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());

	public MetricRestServiceManager(Config.RestListenerConfig config, IMessageSender messageSender) {
		fConfig = config;
		fMsgSender = messageSender;
	}

	public void updateParameters(Config.RestListenerConfig config) {
		fConfig = config;

	}

	/**
	 * Runs only when the listener is enabled. If the server is down, it sends a warning and flags
	 * it for clearing. Web server events are subscribed to in both branches; only an exception
	 * during registration returns before subscribing.
	 */
	public void addApi() {
		if (fConfig.enableRestListener()) {
			if (!MidWebServer.getInstance().isRunning()) {
				fClearWarning = true;
				fLog.info("Web Server Rest Api could not be started since Web Server is not running.");
				fMsgSender.sendErrorMessage("Warning: Could not start rest api because web server is not running.");
			} else {
				try {
					fLog.info("Web Server Rest Api not running, starting.");
					// A false result leaves fRunning false, so the next applyChange tries
					// registering again.
					if (MidWebServer.getInstance().addRestApi(MetricReceiverRest.class.getPackage().getName(), "/sa")) {
						fLog.info("Web Server Rest Api is now running.");
						fRunning = true;
						if (fClearWarning) {
							fClearWarning = false;
							Map<String, String> parameters = Maps.newHashMap();
							parameters.put(CMD_PARAMETER_NAME, CMD_CLEAR_ERROR);
							fMsgSender.sendMessage(parameters);
						}
					}
				} catch (Exception e) {
					fMsgSender.sendErrorMessage(e.getMessage());
					return;
				}
			}

			subscribeToWebServerEvents();
		}
	}

	public void removeApi() {

		if (MidWebServer.getInstance().isRunning()) {
			fLog.info("Found running Web Server Context, attempting to shut down Rest Api.");

			// fRunning becomes the opposite of whether removal succeeded.
			fRunning = !MidWebServer.getInstance().removeRestApi(MetricReceiverRest.class.getPackage().getName());
			fLog.info("Web Server Rest Api is now: " + (fRunning ? " Still running" : "Not running"));

			unsubscribeFromWebServerEvents();
			fLog.info("Unsubscribed Web Server Rest Api from listening to events.");
		}
	}

	/**
	 * Only marks the API as not running and sends a warning; nothing is unregistered from the web
	 * server here.
	 */
	public void shutdown() {
		if (fConfig.enableRestListener()) {
			fRunning = false;
			fClearWarning = true;
			fMsgSender.sendErrorMessage("Warning: Rest api is not available because web server is shutdown.");
		}

	}

	public void restarting() {
		fRunning = false;
	}

	public void applyChange() {
		if (fConfig.enableRestListener()) {
			if (!fRunning) {
				addApi();
			}
		} else {
			removeApi();
		}
	}
}
