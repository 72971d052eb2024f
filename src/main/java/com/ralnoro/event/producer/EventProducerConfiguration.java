/*
 * Registers the beans that publish events: a RabbitMQ publisher on the application's connection
 * factory and a subject factory named after the application, each only when the application
 * defines none of its own, plus the topic exchange sas.application that events are sent to.
 */
package com.ralnoro.event.producer;

import com.ralnoro.event.producer.support.ApplicationSubjectFactory;

import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EventProducerConfiguration {

    @ConditionalOnMissingBean(EventPublisher.class)
    @Bean
    public EventPublisher eventPublisher(ConnectionFactory connectionFactory) {
        return new RabbitEventPublisher(connectionFactory);
    }

    @ConditionalOnMissingBean(ApplicationSubjectFactory.class)
    @Bean
    public ApplicationSubjectFactory applicationSubjectFactory(@Value("${spring.application.name:application}") String applicationName) {
        return new ApplicationSubjectFactory(applicationName);
    }

    /**
     * Declared on the broker when the first connection opens, so that events are not sent to a
     * missing exchange.
     */
    @Bean
    public TopicExchange applicationExchange() {
        return new TopicExchange("sas.application");
    }
}
