/*
 * A volume model that adds a name, a config object and an external-volume flag to the container
 * path, host path and write mode passed to VolumeModel. Lombok generates the getters, setters and
 * no-argument constructor. Equality and hashing first defer to the superclass, then compare these
 * three fields.
 */
package com.branonor.tais.persistence.model.service.volume;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class VolumePersistent extends VolumeModel {
    String name;

    /**
     * The no-argument constructor keeps this default, so the config starts non-null; the full
     * constructor assigns whatever it is given, null included.
     */
    VolumePersistentConfig volumeConfig = new VolumePersistentConfig();

    Boolean externalVolume;

    public VolumePersistent(String containerPath,
            String hostPath,
            VolumeWriteMode mode,
            String name,
            VolumePersistentConfig volumeConfig,
            Boolean externalVolume) {
        super(containerPath, hostPath, mode);
        this.name = name;
        this.volumeConfig = volumeConfig;
        this.externalVolume = externalVolume;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        // Because classes must match exactly, a subclass instance never equals a VolumePersistent
        // even when all fields match.
        if (o == null || getClass() != o.getClass()) {return false;}
        if (!super.equals(o)) {return false;}
        VolumePersistent that = (VolumePersistent) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(volumeConfig, that.volumeConfig) &&
                Objects.equals(externalVolume, that.externalVolume);
    }

    @Override
    public int hashCode() {
        // Folding in super.hashCode() keeps the hash consistent with equals.
        return Objects.hash(super.hashCode(), name, volumeConfig, externalVolume);
    }

    @Override
    public String toString() {
        return "VolumePersistent{" +
                "name='" + name + '\'' +
                ", volumeConfig=" + volumeConfig +
                ", externalVolume=" + externalVolume +
                '}';
    }
}
