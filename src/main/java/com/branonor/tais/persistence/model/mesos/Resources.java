/*
 * Plain holder of a task's resources: four nullable Double amounts and a ports string, with
 * Lombok-generated accessors, equality and constructors.
 */
package com.branonor.tais.persistence.model.mesos;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Resources of a task.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class Resources {

    /**
     * The generated all-args constructor takes values in this declaration order: disk, mem, gpus,
     * cpus, ports.
     */
    Double disk;
    Double mem;
    Double gpus;
    Double cpus;
    String ports;
}
