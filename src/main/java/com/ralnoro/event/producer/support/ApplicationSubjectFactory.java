package com.ralnoro.event.producer.support;

import com.ralnoro.event.model.Event;

/**
 * Makes an event's subject from the application's name and the event's type, e.g.
 * "example.resource".
 */
public class ApplicationSubjectFactory {

    private final String applicationName;

    public ApplicationSubjectFactory(String applicationName) {
        this.applicationName = applicationName;
    }

    public String createSubject(Event<?> event) {
        return applicationName + "." + event.getType();
    }
}
