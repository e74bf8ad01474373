package com.branonor.tais.persistence.model.service.command;

import com.branonor.tais.persistence.model.service.ServiceRunner;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Runs the service as a shell command (Marathon "cmd"), with the resources it fetches.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommandRunner implements ServiceRunner {

    private String command;

    private Collection<ResourceURI> executionUris;
}
