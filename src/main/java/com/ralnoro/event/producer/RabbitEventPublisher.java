package com.ralnoro.event.producer;

import com.ralnoro.event.model.Event;

import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;

/**
 * Publishes events as JSON to RabbitMQ. It keeps a template of its own, so that the application's
 * RabbitTemplate stays as it is.
 */
public class RabbitEventPublisher implements EventPublisher {

    private final RabbitTemplate template;

    public RabbitEventPublisher(ConnectionFactory connectionFactory) {
        this.template = new RabbitTemplate(connectionFactory);
        this.template.setMessageConverter(new Jackson2JsonMessageConverter());
    }

    @Override
    public void submitEvent(Event<?> event, String exchange, String subject) {
        template.convertAndSend(exchange, subject, event);
    }
}
