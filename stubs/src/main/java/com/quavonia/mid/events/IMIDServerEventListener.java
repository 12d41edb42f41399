// Stand-in for the MID Server's event listener interface (com.quavonia.mid.events.IMIDServerEventListener).
package com.quavonia.mid.events;

public interface IMIDServerEventListener {

    void onMIDServerEvent(AMIDServerEvent event);
}
