package com.ralnoro.event.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replaces the action of the resource event published for the annotated controller method and
 * sets its message. An empty value counts as none.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourcePayloadOverride {

    String action() default "";

    String message() default "";
}
