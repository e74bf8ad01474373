package com.branonor.tais.persistence.model.service.volume;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A container volume: a host path mounted at containerPath, or a persistent local volume of the
 * given size when persistent is true.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class VolumeModel implements Serializable {

    String containerPath;

    String hostPath;

    VolumeWriteMode mode;

    Boolean persistent;

    Integer size;

    public VolumeModel(String containerPath, String hostPath, VolumeWriteMode mode) {
        this.containerPath = containerPath;
        this.hostPath = hostPath;
        this.mode = mode;
    }
}
