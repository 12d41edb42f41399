// Stand-in for the MID Server's event base class (com.quavonia.mid.events.AMIDServerEvent):
// the common type of every event passed to Events.fire and to the listeners.
package com.quavonia.mid.events;

public abstract class AMIDServerEvent {
}
