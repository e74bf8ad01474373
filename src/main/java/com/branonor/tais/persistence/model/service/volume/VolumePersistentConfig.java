package com.branonor.tais.persistence.model.service.volume;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Type and size of an external persistent volume.
 */
@Data
@NoArgsConstructor
public class VolumePersistentConfig implements Serializable {

    private VolumePersistentType type;

    private Integer size;
}
