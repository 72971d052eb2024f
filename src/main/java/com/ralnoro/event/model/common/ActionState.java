/*
 * Outcome of the request's action, as a resource event reports it.
 */
package com.ralnoro.event.model.common;

public enum ActionState {
    SUCCESS,
    FAILURE
}
