package com.ralnoro.event.model;

import java.util.Date;
import java.util.Map;

import lombok.Value;

/**
 * An event as it is published: its payload, type, time stamp and headers.
 */
@Value
public class Event<T> {
    T payload;
    String type;
    Date timeStamp;
    Map<String, String> headers;
}
