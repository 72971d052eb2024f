/*
 * Drives the example controller over HTTP and reads each published event back from RabbitMQ.
 * Before each test a non-durable queue is bound to sas.application and emptied. Each test sends a
 * request with send, then awaitEvent takes events off the queue until one has the wanted payload
 * URI, checks the fields every event carries and returns the payload for the test's own asserts.
 */
package com.ralnoro.event.producer.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.event.producer.webmvc.EventPublisherInterceptor;

import org.aspectj.lang.Aspects;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Runs the example application under the weaver agent and reads each event back from RabbitMQ.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ResourceEventTest {

    private static final String QUEUE = "resource-event-test";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private RabbitTemplate rabbit;

    @Autowired
    private AmqpAdmin admin;

    /**
     * Compared with Aspects.aspectOf in carriesAnnotatedParameters, so this bean must be the same
     * instance AspectJ uses for the woven aspect.
     */
    @Autowired
    private EventPublisherInterceptor aspect;

    @BeforeEach
    void bindQueue() {
        // Declaring the queue again in each test does nothing more, as the arguments are the same
        // each time.
        admin.declareQueue(new Queue(QUEUE, false));
        // On a topic exchange "#" matches every routing key, so the queue takes events of any
        // subject.
        admin.declareBinding(new Binding(QUEUE, Binding.DestinationType.QUEUE, "sas.application", "#", null));
        // Drops events left by earlier tests; awaitEvent skips other URIs, but several tests use
        // /items/7, and a stale event for it would match.
        admin.purgeQueue(QUEUE, false);
    }

    @Test
    void publishesResourceEvents() throws Exception {
        // The access_token value must arrive masked as eight asterisks in the event's query
        // string.
        send(HttpMethod.GET, "/items/7?access_token=abc", new HttpHeaders());
        JsonNode read = awaitEvent("/items/7");
        assertEquals("read", read.at("/action").asText());
        assertEquals("SUCCESS", read.at("/actionState").asText());
        assertEquals(200, read.at("/httpContext/statusCode").asInt());
        assertEquals("access_token=********", read.at("/httpContext/queryString").asText());

        // The event's URI comes from the Location header, so the wait is on /items/1, not the
        // request path.
        send(HttpMethod.POST, "/items", new HttpHeaders());
        JsonNode created = awaitEvent("/items/1");
        assertEquals("create", created.at("/action").asText());
        assertEquals(201, created.at("/httpContext/statusCode").asInt());
        assertEquals("POST", created.at("/httpContext/method").asText());
    }

    @Test
    void overrideSetsActionAndMessage() throws Exception {
        send(HttpMethod.PUT, "/items/7/archive", new HttpHeaders());
        JsonNode payload = awaitEvent("/items/7/archive");
        assertEquals("archive", payload.at("/action").asText());
        assertEquals("Item archived", payload.at("/message").asText());
    }

    @Test
    void reportsErrors() throws Exception {
        send(HttpMethod.GET, "/items/broken", new HttpHeaders());
        JsonNode thrown = awaitEvent("/items/broken");
        assertEquals("Item store unavailable", thrown.at("/errorContext/message").asText());
        // The thrown exception carries no error code, so 0 is expected along with its message.
        assertEquals(0, thrown.at("/errorContext/errorCode").asInt());

        send(HttpMethod.GET, "/items/missing", new HttpHeaders());
        JsonNode held = awaitEvent("/items/missing");
        // The 404 status makes the state FAILURE, while message and code 4041 come from the held
        // error response.
        assertEquals("FAILURE", held.at("/actionState").asText());
        assertEquals("Item not found", held.at("/errorContext/message").asText());
        assertEquals(4041, held.at("/errorContext/errorCode").asInt());
    }

    @Test
    void namesReferringApplication() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // The expected referring application, billing, is the path segment after /apps.
        headers.set(HttpHeaders.REFERER, "http://portal.test/apps/billing/invoices");
        send(HttpMethod.GET, "/items/7", headers);
        assertEquals("billing", awaitEvent("/items/7").at("/properties/referringApplication").asText());
    }

    @Test
    void carriesAnnotatedParameters() throws Exception {
        assertSame(Aspects.aspectOf(EventPublisherInterceptor.class), aspect);
        // Expected properties: id 7 as itemId, tag "red" and tagLength "3" from length().
        send(HttpMethod.GET, "/items/7?tag=red", new HttpHeaders());
        JsonNode properties = awaitEvent("/items/7").at("/properties");
        assertEquals("7", properties.at("/itemId").asText());
        assertEquals("red", properties.at("/tag").asText());
        assertEquals("3", properties.at("/tagLength").asText());
    }

    private void send(HttpMethod method, String uri, HttpHeaders headers) {
        // TestRestTemplate does not throw on error statuses, so the broken and missing cases still
        // go on to awaitEvent.
        rest.exchange(uri, method, new HttpEntity<>(headers), String.class);
    }

    /**
     * The event is published after the client has its answer, so this waits for it, and checks
     * what every resource event carries. Returns its payload.
     */
    private JsonNode awaitEvent(String uri) throws Exception {
        Message message;
        // Each receive waits up to 10 seconds; the loop ends on null once nothing arrives that
        // long, and events for other URIs are consumed and dropped.
        while ((message = rabbit.receive(QUEUE, 10000)) != null) {
            JsonNode event = new ObjectMapper().readTree(message.getBody());
            if (uri.equals(event.at("/payload/uri").asText())) {
                // The routing key is the application name and the event type joined by a dot.
                assertEquals("example.resource", message.getMessageProperties().getReceivedRoutingKey());
                assertEquals("resource", event.at("/type").asText());
                // Requests come from the test client over the loopback address.
                assertEquals("127.0.0.1", event.at("/headers/sas-remote-address").asText());
                // Jackson's default writes a Date as epoch milliseconds, hence a number.
                assertTrue(event.path("timeStamp").isNumber());
                return event.get("payload");
            }
        }
        // Reached when the queue stays empty for 10 seconds without a matching event.
        throw new AssertionError("No event for " + uri);
    }
}
