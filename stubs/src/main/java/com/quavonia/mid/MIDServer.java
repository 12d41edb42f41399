// Stand-in for the MID Server's singleton registry (com.quavonia.mid.MIDServer): one instance per class,
// created on first request with its public no-arg constructor.
package com.quavonia.mid;

import java.util.HashMap;
import java.util.Map;

public class MIDServer {

    private static final Map<Class<?>, Object> fSingletons = new HashMap<>();

    private MIDServer() {
    }

    public static synchronized <T> T getSingleton(Class<T> clazz) {
        Object singleton = fSingletons.get(clazz);
        if (singleton == null) {
            try {
                singleton = clazz.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create singleton " + clazz.getName(), e);
            }
            fSingletons.put(clazz, singleton);
        }
        return clazz.cast(singleton);
    }
}
