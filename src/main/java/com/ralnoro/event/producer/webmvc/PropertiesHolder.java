package com.ralnoro.event.producer.webmvc;

import java.util.Map;

/**
 * Holds, for the current thread, the custom properties that the aspect saved before the handler
 * ran, until the interceptor adds them to the event after completion.
 */
public final class PropertiesHolder {

    private static final ThreadLocal<Map<String, String>> PROPERTIES = new ThreadLocal<>();

    private PropertiesHolder() {
    }

    public static Map<String, String> get() {
        return PROPERTIES.get();
    }

    public static void set(Map<String, String> properties) {
        PROPERTIES.set(properties);
    }

    public static void clear() {
        PROPERTIES.remove();
    }
}
