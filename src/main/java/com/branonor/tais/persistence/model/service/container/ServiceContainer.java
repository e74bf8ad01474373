package com.branonor.tais.persistence.model.service.container;

import com.branonor.tais.persistence.model.service.ServiceRunner;
import com.branonor.tais.persistence.model.service.volume.VolumeModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How the service runs: its runners (docker and/or command) and its container volumes.
 */
@Data
@NoArgsConstructor
public class ServiceContainer implements Serializable {

    private List<ServiceRunner> runners;

    private Collection<VolumeModel> volumes;
}
