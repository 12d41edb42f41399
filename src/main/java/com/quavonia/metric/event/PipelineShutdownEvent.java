package com.quavonia.metric.event;

import com.quavonia.mid.events.AMIDServerEvent;

/**
 * This event is used for the shutdown of pipelines
 * 
 */
public class PipelineShutdownEvent extends AMIDServerEvent {

}
