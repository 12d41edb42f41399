package com.quavonia.metric.connector;

/**
 * Placeholder for a SolarWinds metric connector
 *
 */
public class SolarWindsConnector {
}
