/*
 * Gives the tests one handler per event case: a read with annotated parameters, a create answered
 * with a Location header, an archive whose action and message are overridden, a handler that
 * throws, and one that holds an error response and answers 404.
 */
package com.ralnoro.event.producer.example;

import com.ralnoro.commons.rest.exceptions.ErrorResponseHolder;
import com.ralnoro.commons.rest.representations.ErrorResponse;
import com.ralnoro.event.annotations.ResourceEventProperties;
import com.ralnoro.event.annotations.ResourceEventProperty;
import com.ralnoro.event.annotations.ResourcePayloadOverride;

import java.net.URI;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/items")
public class ExampleController {

    /**
     * tag falls back to "none" when the query lacks it; the bare annotation names its property
     * after the parameter, "tag", and length() on "red" gives "3", while id is published as
     * itemId.
     */
    @RequestMapping(value = "/{id}", method = RequestMethod.GET)
    public String read(@PathVariable @ResourceEventProperty(name = "itemId") String id,
            @RequestParam(defaultValue = "none") @ResourceEventProperties({ @ResourceEventProperty,
                    @ResourceEventProperty(name = "tagLength", valueExpression = "length()") }) String tag) {
        return id;
    }

    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<Void> create() {
        // The Location header /items/1 is what the event reports as the URI for this POST, not
        // /items.
        return ResponseEntity.created(URI.create("/items/1")).build();
    }

    @ResourcePayloadOverride(action = "archive", message = "Item archived")
    @RequestMapping(value = "/{id}/archive", method = RequestMethod.PUT)
    public void archive(@PathVariable String id) {
    }

    @RequestMapping(value = "/broken", method = RequestMethod.GET)
    public void broken() {
        throw new IllegalStateException("Item store unavailable");
    }

    @RequestMapping(value = "/missing", method = RequestMethod.GET)
    public ResponseEntity<Void> missing() {
        // The held response supplies the event's error message and code 4041.
        ErrorResponseHolder.set(new ErrorResponse("Item not found", 4041));
        return ResponseEntity.notFound().build();
    }
}
