/*
 * Servlet filter, ordered first among Spring's ordered filters, that puts the current Sleuth trace
 * id on every response under an X-B3 header before the rest of the chain runs. A client can then
 * quote the trace id for any request.
 */
package com.branonor.tais.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.Tracer;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
public class SleuthTraceIdFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(SleuthTraceIdFilter.class);

    @Autowired
    private Tracer tracer;

    private static final String TRACE_ID_HEADER_NAME = "X-B3-Traceid";

    /**
     * Any failure here is logged as a warning and swallowed so that the request still goes on.
     * Examples are a missing current span, which throws NullPointerException, and a non-HTTP
     * response, which fails the cast.
     */
    private void addTraceIdOnResponse(ServletResponse response) {
        try {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            String trace = tracer.getCurrentSpan().traceIdString();
            httpResponse.addHeader(TRACE_ID_HEADER_NAME, trace);
        } catch (Exception e) {
            log.warn("error trying to obtain traceId, error: {}", e.getMessage());
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // The header is added before the chain runs because headers added after the response is
        // committed are ignored.
        addTraceIdOnResponse(response);
        filterChain.doFilter(request, response);
    }

    /**
     * No setup or teardown is needed, since the tracer is injected by Spring.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

}
