/*
 * Carries what one request did to a resource: the action and its outcome, the URI, a message, HTTP
 * details, error details and custom properties, all immutable and made through Lombok builders.
 */
package com.ralnoro.event.model;

import com.ralnoro.event.model.common.ActionState;
import com.ralnoro.event.model.common.ErrorContext;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * What happened to a resource in one HTTP request.
 */
@Value
@Builder
public class ResourcePayload {
    String action;
    ActionState actionState;
    String uri;
    String message;
    HttpContext httpContext;
    ErrorContext errorContext;
    Map<String, String> properties;

    @Value
    @Builder
    public static class HttpContext {
        int statusCode;
        String method;
        String queryString;
    }
}
