/*
 * Tests addEventProperty with five property annotations on one String parameter, read through
 * reflection and applied in order to a fresh ordered map per call.
 */
package com.ralnoro.event.producer.webmvc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralnoro.event.annotations.ResourceEventProperties;
import com.ralnoro.event.annotations.ResourceEventProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EventPublisherInterceptorTest {

    void annotated(@ResourceEventProperties({ @ResourceEventProperty(name = "named"), @ResourceEventProperty,
            @ResourceEventProperty(name = "unparsable", valueExpression = "length("),
            @ResourceEventProperty(name = "unknown", valueExpression = "nothing"),
            @ResourceEventProperty(name = "length", valueExpression = "length()") }) String value) {
    }

    private Map<String, String> addAll(Object value, String paramName) throws Exception {
        ResourceEventProperty[] properties = getClass().getDeclaredMethod("annotated", String.class)
                .getParameters()[0].getAnnotation(ResourceEventProperties.class).value();
        Map<String, String> props = new LinkedHashMap<>();
        for (ResourceEventProperty property : properties) {
            new EventPublisherInterceptor().addEventProperty(value, paramName, 0, property, props);
        }
        return props;
    }

    @Test
    void namesPropertiesAndSkipsOnlyBadOnes() throws Exception {
        // Expected: a missing name falls back to the parameter name, and an unparsable or unknown
        // expression drops only that property; with no parameter name the unnamed property is left
        // out; with a null argument only "named" remains, mapped to null.
        assertEquals(Map.of("named", "red", "value", "red", "length", "3"), addAll("red", "value"));
        assertEquals(Map.of("named", "red", "length", "3"), addAll("red", null));
        assertEquals(Collections.singletonMap("named", null), addAll(null, null));
    }
}
