/*
 * Calls the handler interceptor's mapping steps directly, with mock requests and no server: action
 * and state from method and status, the event URI from response headers, masking of access tokens,
 * the referring application and properties, and error details. The two annotated methods exist
 * only to supply ResourcePayloadOverride instances through reflection.
 */
package com.ralnoro.event.producer.webmvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralnoro.commons.rest.exceptions.ErrorResponseHolder;
import com.ralnoro.commons.rest.representations.ErrorResponse;
import com.ralnoro.event.annotations.ResourcePayloadOverride;
import com.ralnoro.event.model.common.ActionState;
import com.ralnoro.event.model.common.ErrorContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class EventHandlerMethodInterceptorTest {

    private final EventHandlerMethodInterceptor interceptor = new EventHandlerMethodInterceptor();

    @ResourcePayloadOverride(action = "archive")
    void archive() {
    }

    @ResourcePayloadOverride(message = "only a message")
    void messageOnly() {
    }

    /**
     * Reads the annotation off a method of this class by name; getDeclaredMethod throws if the
     * name is wrong.
     */
    private ResourcePayloadOverride override(String method) throws Exception {
        return getClass().getDeclaredMethod(method).getAnnotation(ResourcePayloadOverride.class);
    }

    @Test
    void mapsActionAndState() throws Exception {
        // Expected: GET, HEAD and OPTIONS read, in any letter case as "head" shows; POST creates;
        // PUT creates only with 201 and updates otherwise; PATCH updates; DELETE deletes; other or
        // null methods give null.
        assertEquals("read", interceptor.mapAction(null, "GET", HttpStatus.OK));
        assertEquals("read", interceptor.mapAction(null, "head", HttpStatus.OK));
        assertEquals("read", interceptor.mapAction(null, "OPTIONS", HttpStatus.OK));
        assertEquals("create", interceptor.mapAction(null, "POST", HttpStatus.OK));
        assertEquals("create", interceptor.mapAction(null, "PUT", HttpStatus.CREATED));
        assertEquals("update", interceptor.mapAction(null, "PUT", HttpStatus.OK));
        assertEquals("update", interceptor.mapAction(null, "PATCH", HttpStatus.OK));
        assertEquals("delete", interceptor.mapAction(null, "DELETE", HttpStatus.OK));
        assertNull(interceptor.mapAction(null, "TRACE", HttpStatus.OK));
        assertNull(interceptor.mapAction(null, null, HttpStatus.OK));
        // An override's action wins, while an override with only a message leaves the action from
        // the method, so an empty action counts as none.
        assertEquals("archive", interceptor.mapAction(override("archive"), "DELETE", HttpStatus.OK));
        assertEquals("delete", interceptor.mapAction(override("messageOnly"), "DELETE", HttpStatus.OK));

        // 302 counts as success, 404 and 500 as failure.
        assertEquals(ActionState.SUCCESS, interceptor.mapActionState(HttpStatus.FOUND));
        assertEquals(ActionState.FAILURE, interceptor.mapActionState(HttpStatus.NOT_FOUND));
        assertEquals(ActionState.FAILURE, interceptor.mapActionState(HttpStatus.INTERNAL_SERVER_ERROR));
    }

    @Test
    void prefersLocationOnPostThenContentLocationThenRequestUri() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setHeader("Location", "/items/1");
        response.setHeader("Content-Location", "/items/1/content");
        // With both headers set, POST takes Location and PUT takes Content-Location; with neither,
        // the request URI is used.
        assertEquals("/items/1", interceptor.mapRequestURI(new MockHttpServletRequest("POST", "/items"), response));
        assertEquals("/items/1/content", interceptor.mapRequestURI(new MockHttpServletRequest("PUT", "/items"), response));
        assertEquals("/items", interceptor.mapRequestURI(new MockHttpServletRequest("POST", "/items"), new MockHttpServletResponse()));
    }

    @Test
    void masksEveryAccessToken() {
        // Every access_token value is masked, not just the first, and a parameter whose name only
        // ends in access_token is kept.
        assertEquals("access_token=********&a=1&access_token=********",
                interceptor.mapQueryString("access_token=x&a=1&access_token=y"));
        assertEquals("my_access_token=x", interceptor.mapQueryString("my_access_token=x"));
    }

    @Test
    void takesFirstSegmentAfterPrefixAsReferringApplication() {
        // Expected: the segment after the prefix; a Referer without the prefix gives its first
        // path segment, and one that isn't a URL gives null.
        interceptor.setApplicationNamePrefix("/apps");
        assertEquals("billing", interceptor.getClientApplicationName(referer("http://portal.test/apps/billing/invoices")));
        assertEquals("billing", interceptor.getClientApplicationName(referer("http://portal.test/billing")));
        assertNull(interceptor.getClientApplicationName(referer("not a url")));

        // The held properties and the referring application are expected together in the result.
        PropertiesHolder.set(new HashMap<>(Map.of("itemId", "7")));
        assertEquals(Map.of("itemId", "7", "referringApplication", "billing"),
                interceptor.mapProperties(referer("http://portal.test/apps/billing")));
        // A request with no Referer is expected to give null here.
        assertNull(interceptor.mapProperties(new MockHttpServletRequest()));
    }

    private MockHttpServletRequest referer(String referer) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Referer", referer);
        return request;
    }

    @Test
    void exceptionWinsOverHeldErrorResponse() {
        // ErrorResponseHolder keeps its value in request attributes, so a request context must be
        // bound to this thread; the finally block unbinds it so later tests see none.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        try {
            // Expected: nothing held and no exception give null, a held response gives its message
            // and code, and an exception gives its message with code 0 even while a response is
            // held.
            assertNull(interceptor.mapErrorInformation(null));
            ErrorResponseHolder.set(new ErrorResponse("Item not found", 4041));
            assertEquals(new ErrorContext("Item not found", 4041), interceptor.mapErrorInformation(null));
            assertEquals(new ErrorContext("boom", 0), interceptor.mapErrorInformation(new IllegalStateException("boom")));
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
