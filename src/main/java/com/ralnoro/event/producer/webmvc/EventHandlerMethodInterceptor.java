/*
 * Turns each completed request that was handled by a controller method into a resource event and
 * submits it through the publisher. afterCompletion hands off to processEvent, which builds the
 * payload with createResourcePayload from the response status, the request method, the URI, the
 * query string, the exception and extra properties, then wraps it in an event. Two holders carry
 * state in from elsewhere: PropertiesHolder, which the aspect fills before the handler runs and
 * this class clears, and ErrorResponseHolder, which is read for error details when no exception
 * reached this point. The subject is derived from the finished event.
 */
package com.ralnoro.event.producer.webmvc;

import com.ralnoro.commons.rest.exceptions.ErrorResponseHolder;
import com.ralnoro.commons.rest.representations.ErrorResponse;
import com.ralnoro.event.annotations.ResourcePayloadOverride;
import com.ralnoro.event.model.Event;
import com.ralnoro.event.model.EventBuilder;
import com.ralnoro.event.model.ResourcePayload;
import com.ralnoro.event.model.common.ActionState;
import com.ralnoro.event.model.common.ErrorContext;
import com.ralnoro.event.producer.EventPublisher;
import com.ralnoro.event.producer.support.ApplicationSubjectFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class EventHandlerMethodInterceptor extends HandlerInterceptorAdapter {

    private static final Logger logger = LoggerFactory.getLogger( EventHandlerMethodInterceptor.class );
    
    /**
     * Group 1 is the start of the string or the separator, group 2 is the key, and group 3 is the
     * value up to the next '&'. For example, "a=1&access_token=xyz&b=2" becomes
     * "a=1&access_token=********&b=2".
     */
    private static final Pattern ACCESS_TOKEN_PATTERN = Pattern.compile("(^|[?&])(access_token=)([^&]*)");
    static final String ACCESS_TOKEN_REPLACEMENT = "********";
    
    @Autowired
    private EventPublisher publisher;

    @Autowired
    private ApplicationSubjectFactory subjectFactory;
    
    /**
     * Defaults to empty when the property is unset, and an empty prefix means nothing is stripped
     * from the referer path.
     */
    @Value("${sas.event.producer.appNamePrefix:}")
    private String applicationNamePrefix;
    
    protected void setApplicationNamePrefix(String applicationNamePrefix) {
        this.applicationNamePrefix = applicationNamePrefix;
    }
    
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
        // Requests served by any other handler type, such as a plain HttpRequestHandler, produce
        // no event.
        super.afterCompletion(request, response, handler, ex);
        if (handler instanceof HandlerMethod) {
            processEvent( (HandlerMethod)handler, request, response, ex );
        }
    }
    
    private void processEvent(HandlerMethod handler, HttpServletRequest request, HttpServletResponse response, Exception ex) {
        
        // The result is null when the method carries no override, and every later mapper accepts
        // that null.
        ResourcePayloadOverride resourceOverride = AnnotationUtils.findAnnotation(handler.getMethod(), ResourcePayloadOverride.class);
        
        ResourcePayload payload = createResourcePayload(resourceOverride, request, response, ex);
        
        if (logger.isTraceEnabled()) {
            logger.trace("Submitting resource event: {}", payload.toString());
        }

        Event<ResourcePayload> event = EventBuilder.withPayload(payload)
                .type("resource")
                .timeStamp(new Date())
                .header("sas-remote-address", getRemoteAddress(request))
                .build();
        
        // The event must be fully built first, because the subject is computed from it.
        String subject = this.subjectFactory.createSubject(event);
        this.publisher.submitEvent( event, "sas.application", subject );
    }
    
    /**
     * An empty override message is turned into null, so an annotation without a message behaves
     * like no annotation.
     */
    ResourcePayload createResourcePayload(ResourcePayloadOverride resourceOverride, HttpServletRequest request, HttpServletResponse response, Exception ex) {
        String message = null;

        if (resourceOverride != null) {
            message = resourceOverride.message().isEmpty() ? null : resourceOverride.message();
        }
        
        int statusCode = response.getStatus();
        // HttpStatus.valueOf throws IllegalArgumentException for a code it does not know, so no
        // event is submitted for such a response.
        HttpStatus httpStatus = HttpStatus.valueOf(statusCode);
        
        return ResourcePayload.builder()
                .action(mapAction(resourceOverride, request.getMethod(), httpStatus))
                .actionState(mapActionState(httpStatus))
                .uri(mapRequestURI(request, response))
                .message(message)
                .httpContext(ResourcePayload.HttpContext.builder()
                        .statusCode(statusCode)
                        .method(request.getMethod())
                        .queryString( mapQueryString(request.getQueryString()) )
                    .build())
                .errorContext(mapErrorInformation(ex))
                .properties(mapProperties(request))
                .build();
    }
    
    /**
     * Starts from the map the aspect saved before the handler ran and adds the referring
     * application to it, and clears the holder so that a later request on this thread does not
     * see them. Returns null when there is neither.
     */
    Map<String,String> mapProperties(HttpServletRequest request) {
        Map<String,String> properties = PropertiesHolder.get();
        PropertiesHolder.clear();
        String appName = this.getClientApplicationName(request);
        if (!StringUtils.isEmpty(appName)) {
            if (properties == null) {
                properties = new HashMap<>();
            }
            // This key overwrites any property of the same name that the aspect stored.
            properties.put("referringApplication", appName);
        }
        return properties;
    }
    
    String getClientApplicationName(HttpServletRequest request) {
        String referer = request.getHeader("Referer");
        if (!StringUtils.isEmpty(referer)) {
            try {
                URL url = new URL(referer);
                referer = url.getPath();
                if (!StringUtils.isEmpty(applicationNamePrefix) && referer.startsWith(applicationNamePrefix)) {
                    referer = referer.substring(applicationNamePrefix.length());
                }
                if (!referer.isEmpty() && referer.charAt(0) == '/') {
                    referer = referer.substring(1);
                }
                if (referer.indexOf('/') > -1) { //NOPMD
                    // If there is a slash somewhere in the url, we only want the text between the first and second slash.
                    referer = referer.substring(0, referer.indexOf('/')); //NOPMD
                }
            } catch (MalformedURLException ex) {
                logger.trace("Invalid referer header detected: {}", referer);
                referer = null; //NOPMD
            }
        }
        return referer;
    }
    
    String mapQueryString(String queryString) {
        if (queryString != null) {
            Matcher m = ACCESS_TOKEN_PATTERN.matcher(queryString);
            // find only checks that at least one token is present, and replaceAll then masks every
            // occurrence.
            if (m.find() && m.groupCount() == 3) {
                queryString = m.replaceAll("$1$2" + ACCESS_TOKEN_REPLACEMENT);
            }
        }
        return queryString;
    }
    
    /**
     * An exception takes precedence and reports error code 0. Otherwise the holder's error
     * response is used, and null means the request did not fail.
     */
    ErrorContext mapErrorInformation(Exception ex) {
        if (ex != null) {
            return new ErrorContext(ex.getLocalizedMessage(), 0);
        }
        
        ErrorResponse errorResponse = ErrorResponseHolder.get();
        if (errorResponse != null) {
            return new ErrorContext(errorResponse.getMessage(), errorResponse.getErrorCode());
        }
        return null;
    }
    
    /**
     * A POST prefers Location, where a created resource is announced. Any method then falls back
     * to Content-Location and finally to the request path without its query string.
     */
    String mapRequestURI(HttpServletRequest request, HttpServletResponse response) {
        String uri = null;
        String method = request.getMethod();
        if (HttpMethod.POST.toString().equals(method)) {
            uri = response.getHeader("Location");
        }
        if (uri == null) {
            uri = response.getHeader("Content-Location");
        }
        return uri == null ? request.getRequestURI() : uri;
    }
    
    ActionState mapActionState(HttpStatus httpStatus) {
        // Only 4xx and 5xx count as failure, so 1xx, 2xx and 3xx responses are all reported as
        // SUCCESS.
        return !httpStatus.is4xxClientError() && !httpStatus.is5xxServerError() ? ActionState.SUCCESS : ActionState.FAILURE;
    }
    
    /**
     * A non-empty override action wins outright. Otherwise the HTTP method is matched
     * case-insensitively: GET, HEAD and OPTIONS read; POST creates; PUT creates only on 201 and
     * otherwise updates; PATCH updates; DELETE deletes. Any other method, such as TRACE, yields
     * null.
     */
    String mapAction(ResourcePayloadOverride resourceOverride, String method, HttpStatus httpStatus) {
        if (resourceOverride != null) {
            String action = resourceOverride.action();
            if (action != null && !action.isEmpty()) {
                return action;
            }
        }
        
        if (method == null) {
            return null;
        }
        
        if (method.equalsIgnoreCase(RequestMethod.GET.toString())) {
            return "read";
        } else if (method.equalsIgnoreCase(RequestMethod.HEAD.toString())) {
            return "read";
        } else if (method.equalsIgnoreCase(RequestMethod.OPTIONS.toString())) {
            return "read";
        } else if (method.equalsIgnoreCase(RequestMethod.POST.toString())) {
            return "create";
        } else if (method.equalsIgnoreCase(RequestMethod.PUT.toString())) {
            return httpStatus == HttpStatus.CREATED ? "create" : "update"; // consider that a 201 response means the resource was newly created (via the PUT)
        } else if (method.equalsIgnoreCase(RequestMethod.PATCH.toString())) {
            return "update";
        } else if (method.equalsIgnoreCase(RequestMethod.DELETE.toString())) {
            return "delete";
        } else {
            return null;
        }
    }
    
    String getRemoteAddress(HttpServletRequest request) {
        // This is the address of the direct peer, so behind a proxy it is the proxy's address.
        return request.getRemoteAddr();
    }
}
