/*
 * Registers the event interceptor with Spring MVC, supplies a default parameter name discoverer
 * when the context has none, and exposes the property-collecting aspect as a bean wired with that
 * discoverer. With AspectJ weaving active, aspectOf returns the woven aspect instance, so that
 * instance receives the discoverer. Without weaving, an error is logged and a plain instance is
 * created instead.
 */
package com.ralnoro.event.producer.webmvc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.aspectj.lang.Aspects;
import org.aspectj.lang.NoAspectBoundException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class EventWebMvcConfiguration extends WebMvcConfigurerAdapter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EventWebMvcConfiguration.class);
    
    @Bean
    public EventHandlerMethodInterceptor interceptor() {
        return new EventHandlerMethodInterceptor();
    }
    
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // In a @Configuration class this call returns the container's bean, so the registered
        // interceptor has its autowired fields.
        registry.addInterceptor(interceptor());
    }

    @ConditionalOnMissingBean(ParameterNameDiscoverer.class)
    @Bean
    public ParameterNameDiscoverer parameterNameDiscoverer() {
        // Reads names from the class file's local variable table, which exists only when classes
        // are compiled with debug information.
        return new LocalVariableTableParameterNameDiscoverer();
    }
       
    @Bean
    public EventPublisherInterceptor eventPublisherInterceptor(ParameterNameDiscoverer parameterNameDiscoverer) {
        EventPublisherInterceptor interceptor;
        try {
            interceptor = Aspects.aspectOf(EventPublisherInterceptor.class);
        } 
        catch (NoAspectBoundException e) {
            String msg = "Because AspectJ weaving does not appear to be enabled, some method invocations might be skipped." +
                    " Verify that you are running with an Aspectj weaver agent on your Java virtual machine.";
            // The stack trace is logged only when trace logging is enabled.
            if(LOGGER.isTraceEnabled()) {
                LOGGER.error(msg, e);
            } 
            else {
                LOGGER.error(msg);
            }
            interceptor = new EventPublisherInterceptor();
        }
        
        // The discoverer is set in both branches, so the aspect's fallback name lookup has a
        // discoverer whichever instance is returned.
        interceptor.setNameDiscover(parameterNameDiscoverer);
        return interceptor;
    }

}
