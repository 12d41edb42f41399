// Stand-in for the MID Server's event bus (com.quavonia.mid.services.Events): delivers every fired event
// synchronously, on the firing thread, to all registered listeners. The listener list is copy-on-write, so
// listeners may register or unregister (themselves) while an event is being dispatched.
package com.quavonia.mid.services;

import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Events {

    private static final Logger fLog = Logger.getLogger(Events.class.getName());

    private static final CopyOnWriteArrayList<IMIDServerEventListener> fListeners = new CopyOnWriteArrayList<>();

    private Events() {
    }

    public static void fire(AMIDServerEvent event) {
        // iterates over a snapshot of the list
        for (IMIDServerEventListener listener : fListeners) {
            try {
                listener.onMIDServerEvent(event);
            } catch (RuntimeException e) {
                fLog.log(Level.WARNING, "Event listener " + listener + " failed on " + event, e);
            }
        }
    }

    public static void registerListener(IMIDServerEventListener listener) {
        fListeners.addIfAbsent(listener);
    }

    public static void unregisterListener(IMIDServerEventListener listener) {
        fListeners.remove(listener);
    }
}
