/*
 * Extends a service dependency with the name of the field whose value each discovered match should
 * yield.
 */
package com.branonor.tais.discovery.sdl;

import com.branonor.tais.persistence.model.service.discovery.ServiceDependency;
import com.branonor.tais.sdl.SDL;

import lombok.Data;

/**
 * Service query in SDL language
 */
@Data
@SDL
public class ServiceQuery extends ServiceDependency {
    private String toReturn;
}
