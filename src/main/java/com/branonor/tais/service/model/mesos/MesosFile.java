package com.branonor.tais.service.model.mesos;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An entry of a Mesos agent's /files/browse: the full path of a file in a task's sandbox.
 */
@Data
@NoArgsConstructor
public class MesosFile {

    private String path;
}
