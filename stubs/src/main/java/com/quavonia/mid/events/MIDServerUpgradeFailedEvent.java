// Stand-in for the MID Server's event fired when a MID upgrade fails
// (com.quavonia.mid.events.MIDServerUpgradeFailedEvent).
package com.quavonia.mid.events;

public class MIDServerUpgradeFailedEvent extends AMIDServerEvent {
}
