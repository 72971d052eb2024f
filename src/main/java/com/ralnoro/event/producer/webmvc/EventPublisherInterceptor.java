/*
 * Before a controller's request-mapped method runs, collects the values of parameters annotated
 * with ResourceEventProperty or ResourceEventProperties into an ordered map and stores it in
 * PropertiesHolder. EventHandlerMethodInterceptor later reads and clears that map when it builds
 * the event. A value is either the argument's string form or the result of a SpEL expression
 * evaluated against the argument. The parameter name discoverer must be set before advice runs on
 * a method with annotated parameters, because a fallback name is looked up through it.
 */
package com.ralnoro.event.producer.webmvc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralnoro.event.annotations.ResourceEventProperties;
import com.ralnoro.event.annotations.ResourceEventProperty;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParseException;
import org.springframework.expression.spel.SpelCompilerMode;
import org.springframework.expression.spel.SpelEvaluationException;
import org.springframework.expression.spel.SpelParserConfiguration;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.StringUtils;

@Aspect
public class EventPublisherInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventPublisherInterceptor.class);
    /**
     * Shared by all calls. MIXED mode starts each expression in interpreted form and may compile
     * it after repeated use.
     */
    private static final ExpressionParser PARSER = new SpelExpressionParser(new SpelParserConfiguration(SpelCompilerMode.MIXED,null));
    private ParameterNameDiscoverer nameDiscoverer;

    public ParameterNameDiscoverer getNameDiscover() {
        return nameDiscoverer;
    }

    public void setNameDiscover(ParameterNameDiscoverer nameDiscoverer) {
        this.nameDiscoverer = nameDiscoverer;
    }

    @Pointcut("within(@org.springframework.stereotype.Controller *)")
    public void controller() {}

    @Pointcut("within(@org.springframework.web.bind.annotation.RestController *)")
    public void restController() {}

    @Pointcut("@annotation(org.springframework.web.bind.annotation.RequestMapping)")
    public void requestMapping() {}

    @Pointcut("execution(* *(..))")
    public void method() {}

    /**
     * Matches only when the class is annotated Controller or RestController and the method itself
     * carries RequestMapping.
     */
    @Before("(controller() || restController()) && requestMapping() && method()")
    public void saveEventProperties(JoinPoint joinPoint) {
        LOGGER.trace("Processing event interceptor");
        // Clearing first means a request with no annotated parameters leaves the holder empty
        // rather than exposing an earlier request's map.
        PropertiesHolder.clear();

        Map<String, String> props = null;
        MethodSignature ms = (MethodSignature)joinPoint.getSignature();
        Method method = ms.getMethod();
        Parameter[] parameters = method.getParameters();
        Object[] args = joinPoint.getArgs();

        // Methods with no arguments skip the loop, as do calls whose argument count differs from
        // the declared parameter count; index keeps args and parameters aligned.
        if(args.length > 0 && args.length == parameters.length) {
            int index=0;
            String[] paramNames = null;
            for(Parameter param : parameters) {
                if(param.isAnnotationPresent(ResourceEventProperty.class)) {
                    if(props == null) {
                        // LinkedHashMap keeps parameter order. A later property with the same name
                        // replaces the earlier one.
                        props = new LinkedHashMap<>();
                    }
                    if(paramNames == null) {
                        // Names are looked up at most once per call, and only after an annotated
                        // parameter is found. A null result leaves such a property without a
                        // fallback name.
                        paramNames = nameDiscoverer.getParameterNames(method);
                    }
                    ResourceEventProperty property = param.getAnnotation(ResourceEventProperty.class);
                    this.addEventProperty(args[index], getParameterName(paramNames, index), index, property, props);
                }
                else if(param.isAnnotationPresent(ResourceEventProperties.class)) {
                    if(props == null) {
                        props = new LinkedHashMap<>();
                    }
                    if(paramNames == null) {
                        paramNames = nameDiscoverer.getParameterNames(method);
                    }
                    ResourceEventProperties properties = param.getAnnotation(ResourceEventProperties.class);
                    // One argument can yield several properties. For example, two entries with the
                    // expressions "id" and "name" add two keys from the same object.
                    ResourceEventProperty[] propertyArray = properties.value();
                    if(propertyArray!=null) {
                        for(ResourceEventProperty property : propertyArray) {
                            this.addEventProperty(args[index], getParameterName(paramNames, index), index, property, props);
                        }
                    }
                }
                
                index++;
            }
        }
        
        if(props != null) {
            LOGGER.trace("Saving {} custom properties to be included within the published event", props.size());
            PropertiesHolder.set(props);
        }
    }
    
    private String getParameterName(String[] paramNames, int index) {
        return paramNames == null ? null : paramNames[index];
    }

    void addEventProperty(Object value, String paramName, int index, ResourceEventProperty property, Map<String,String> props) {
        // An explicit annotation name wins. Without one, the discovered parameter name is used,
        // and a property with neither is skipped.
        String propName = StringUtils.hasText(property.name()) ? property.name() : paramName;
        if(propName == null) {
            LOGGER.debug("Unable to add property due to missing argument name at index {}", index);
            return;
        }
        
        try {
            // The argument is the root object of the expression, so an expression such as "id"
            // reads the argument's id. A parse or evaluation failure skips only this property; a null
            // argument with no expression gives a null value.
            String propValue = StringUtils.hasText(property.valueExpression()) ? evaluateExpression(property.valueExpression(), value) : Objects.toString(value, null);
            props.put(propName, propValue);
        }
        catch(ParseException | SpelEvaluationException ex) {
            LOGGER.debug("Unable to add property '{}' to event payload", propName, ex);
        }
    }

    /**
     * The expression is parsed anew on every call and converted to String. A null result is stored
     * as null.
     */
    String evaluateExpression(String expression, Object value) {
        StandardEvaluationContext evaluationContext = new StandardEvaluationContext(value);
        return PARSER.parseExpression(expression).getValue(evaluationContext,String.class);
    }
}
