/*
 * Stand-in for the ErrorResponseHolder of the maker's REST commons library, which no registry
 * serves: only what this library calls. The response is held as an attribute of the current
 * request, so no later request on the same thread reads it.
 */
package com.ralnoro.commons.rest.exceptions;

import com.ralnoro.commons.rest.representations.ErrorResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public final class ErrorResponseHolder {

    private static final String ATTRIBUTE = ErrorResponseHolder.class.getName();

    private ErrorResponseHolder() {
    }

    public static ErrorResponse get() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : (ErrorResponse) attributes.getAttribute(ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
    }

    public static void set(ErrorResponse errorResponse) {
        RequestContextHolder.currentRequestAttributes().setAttribute(ATTRIBUTE, errorResponse, RequestAttributes.SCOPE_REQUEST);
    }
}
