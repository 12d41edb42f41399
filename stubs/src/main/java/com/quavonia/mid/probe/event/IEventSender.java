// Stand-in for the MID Server's event sender (com.quavonia.mid.probe.event.IEventSender): sends an em_event
// to the instance.
package com.quavonia.mid.probe.event;

import com.snc.commons.eventmgmt.Event;

public interface IEventSender {

    /** Returns false when the event could not be sent. */
    boolean sendEvent(Event event);
}
