package com.branonor.tais.persistence.model.service.command;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource fetched into the sandbox before the task starts (a Marathon "fetch" entry).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceURI implements Serializable {

    private String uri;

    private Boolean executable;

    private Boolean cache;

    private Boolean extract;

    /**
     * Name the fetched file gets in the sandbox.
     */
    private String destPath;
}
