/*
 * Caches one instance of each XEngine subclass, made on first request and returned for every later
 * request.
 */
package com.evteza.libs.remoteapi.xprotocol;

import com.evteza.libs.remoteapi.engine.XEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * One engine instance per engine class, made on first use.
 */
public class SingleHolder {
    private static final Map<Class<?>, XEngine> sEngines = new HashMap<>();

    /**
     * Synchronized so two threads asking at once cannot each make an instance.
     */
    public static synchronized <T extends XEngine> T getEngine(Class<T> clz) {
        XEngine engine = sEngines.get(clz);
        if (engine == null) {
            try {
                // Needs an accessible no-argument constructor. A failure caches nothing, so the
                // next call tries again.
                engine = clz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + clz.getName(), e);
            }
            sEngines.put(clz, engine);
        }
        return clz.cast(engine);
    }
}
