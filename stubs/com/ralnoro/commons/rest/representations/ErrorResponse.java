/*
 * Stand-in for the ErrorResponse of the maker's REST commons library, which no registry serves:
 * only what this library calls.
 */
package com.ralnoro.commons.rest.representations;

import lombok.Value;

@Value
public class ErrorResponse {
    String message;
    int errorCode;
}
