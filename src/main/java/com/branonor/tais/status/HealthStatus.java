/*
 * Always reports UP to Spring Boot Actuator's health aggregation, without checking any dependency
 * or adding details.
 */
package com.branonor.tais.status;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.stereotype.Component;

/**
 * Registering this as a bean is what lets Actuator find the indicator.
 */
@Component
public class HealthStatus extends AbstractHealthIndicator
{
    @Override
    protected void doHealthCheck(Health.Builder builder)
    {
        builder.up();
    }
}
