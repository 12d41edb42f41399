// Stand-in for the MID Server's event fired after the local Ignite node has stopped
// (com.quavonia.mid.cluster.event.IgniteNodeStoppedEvent); fired by IgniteClusterManager.stop().
package com.quavonia.mid.cluster.event;

import com.quavonia.mid.events.AMIDServerEvent;

public class IgniteNodeStoppedEvent extends AMIDServerEvent {
}
