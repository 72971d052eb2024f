package com.ralnoro.event.producer;

import com.ralnoro.event.model.Event;

public interface EventPublisher {

    /**
     * Publishes the event to the exchange, with the subject as its routing key.
     */
    void submitEvent(Event<?> event, String exchange, String subject);
}
