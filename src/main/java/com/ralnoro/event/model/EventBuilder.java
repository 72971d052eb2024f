/*
 * Builds an Event in steps: withPayload fixes the payload, then type, timeStamp and header set the
 * rest in any order, each returning the builder for chaining, and build makes the Event from what
 * was set.
 */
package com.ralnoro.event.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EventBuilder<T> {

    private final T payload;
    private String type;
    private Date timeStamp;
    /**
     * A LinkedHashMap keeps headers in the order they were added; adding a name again replaces its
     * value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    private EventBuilder(T payload) {
        this.payload = payload;
    }

    public static <T> EventBuilder<T> withPayload(T payload) {
        return new EventBuilder<>(payload);
    }

    public EventBuilder<T> type(String type) {
        this.type = type;
        return this;
    }

    public EventBuilder<T> timeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public EventBuilder<T> header(String name, String value) {
        this.headers.put(name, value);
        return this;
    }

    public Event<T> build() {
        return new Event<>(payload, type, timeStamp, headers);
    }
}
