// Stand-in for the MID Server's event sender provider (com.quavonia.mid.probe.event.SNEventSenderProvider):
// by default the sender prints "EVENT <event JSON>" to standard output; setEventSender replaces it.
package com.quavonia.mid.probe.event;

public class SNEventSenderProvider {

    private static volatile IEventSender fEventSender = event -> {
        System.out.println("EVENT " + event);
        return true;
    };

    private SNEventSenderProvider() {
    }

    public static IEventSender getEventSender() {
        return fEventSender;
    }

    public static void setEventSender(IEventSender eventSender) {
        fEventSender = eventSender;
    }
}
