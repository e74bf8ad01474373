/*
 * A volume's access level, passed as the mode argument to VolumeModel.
 */
package com.branonor.tais.persistence.model.service.volume;

public enum VolumeWriteMode {
    READ_ONLY,
    READ_WRITE;
}
