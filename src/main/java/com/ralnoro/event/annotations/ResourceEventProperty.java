package com.ralnoro.event.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adds the value of the annotated controller parameter to the properties of the resource event.
 * The name defaults to the parameter's name; the value is the argument's toString(), or the SpEL
 * valueExpression evaluated on the argument.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourceEventProperty {

    String name() default "";

    String valueExpression() default "";
}
