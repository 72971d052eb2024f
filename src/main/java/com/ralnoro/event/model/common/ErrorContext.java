/*
 * Error message and numeric code that a failed resource event carries.
 */
package com.ralnoro.event.model.common;

import lombok.Value;

@Value
public class ErrorContext {
    String message;
    int errorCode;
}
