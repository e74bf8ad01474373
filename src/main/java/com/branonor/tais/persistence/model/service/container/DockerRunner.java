/*
 * Plain data for running a service from a docker image, with only the members Lombok generates.
 */
package com.branonor.tais.persistence.model.service.container;

import com.branonor.tais.persistence.model.service.ServiceRunner;
import com.branonor.tais.persistence.model.service.command.ResourceURI;

import java.util.Collection;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Runs the service in a docker container.
 */
@Data
@NoArgsConstructor
public class DockerRunner implements ServiceRunner {

    private String image;

    private Boolean forcePullImage;

    private Boolean privileged;

    /**
     * Each entry pairs a docker run option key with its value.
     */
    private Collection<DockerParameter> parameters;

    private Collection<ResourceURI> executionUris;
}
