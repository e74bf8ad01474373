/*
 * Spring MVC configuration that registers the injected PrometheusRequestTimerInterceptor; added
 * without path patterns, it applies to every request mapped to a handler.
 */
package com.branonor.tais.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class InterceptorConfig extends WebMvcConfigurerAdapter {

    @Autowired
    private PrometheusRequestTimerInterceptor prometheusRequestTimerInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // add here all interceptors
        registry.addInterceptor(prometheusRequestTimerInterceptor);
    }

}
