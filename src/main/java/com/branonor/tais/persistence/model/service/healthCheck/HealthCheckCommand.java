/*
 * Turns a command health check into its Marathon form: shared timings from the base class, then
 * the COMMAND protocol and shell command.
 */
package com.branonor.tais.persistence.model.service.healthCheck;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Data;
import lombok.EqualsAndHashCode;

import mesosphere.marathon.client.model.v2.Command;
import mesosphere.marathon.client.model.v2.HealthCheck;

/**
 * Marathon COMMAND health check: the shell command in value must exit 0.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as = HealthCheckCommand.class)
public class HealthCheckCommand extends HealthCheckModel {

    private String value;

    @Override
    public HealthCheck toMarathonHealthCheck() {
        // The base call must come first, since it creates the HealthCheck that the protocol and
        // command are written onto.
        HealthCheck healthCheck = super.toMarathonHealthCheck();
        healthCheck.setProtocol("COMMAND");
        healthCheck.setCommand(new Command(value));
        return healthCheck;
    }
}
