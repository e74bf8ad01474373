package com.branonor.tais.config;

import io.prometheus.client.Summary;
import io.prometheus.client.spring.boot.EnablePrometheusEndpoint;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Times every request handled by Spring MVC and publishes the durations, in seconds, in the default
 * Prometheus registry (served at /prometheus), labelled by method, path pattern and status.
 */
@Component
@EnablePrometheusEndpoint
public class PrometheusRequestTimerInterceptor extends HandlerInterceptorAdapter {

    private static final String START_ATTRIBUTE = PrometheusRequestTimerInterceptor.class.getName() + ".start";

    /**
     * Static so that the summary is registered once, however many contexts are created.
     */
    private static final Summary REQUEST_LATENCY = Summary.build()
            .name("http_request_duration_seconds")
            .help("Duration of HTTP requests in seconds.")
            .labelNames("method", "path", "status")
            .register();

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        request.setAttribute(START_ATTRIBUTE, System.nanoTime());
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                Exception ex) {
        Object start = request.getAttribute(START_ATTRIBUTE);
        if (start instanceof Long) {
            // The mapping pattern ("/deploy/{service}/...") rather than the URI keeps the number of
            // label values small; requests that no mapping matched share one value.
            Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            String path = pattern != null ? pattern.toString() : "unmapped";
            REQUEST_LATENCY.labels(request.getMethod(), path, String.valueOf(response.getStatus()))
                    .observe((System.nanoTime() - (Long) start) / 1.0e9);
        }
    }
}
