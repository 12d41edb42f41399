// Stand-in for the MID Server's event fired before the local Ignite node stops
// (com.quavonia.mid.cluster.event.IgniteNodeStoppingEvent); fired by IgniteClusterManager.stop().
package com.quavonia.mid.cluster.event;

import com.quavonia.mid.events.AMIDServerEvent;

public class IgniteNodeStoppingEvent extends AMIDServerEvent {
}
