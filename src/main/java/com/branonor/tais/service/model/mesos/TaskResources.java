package com.branonor.tais.service.model.mesos;

import com.branonor.tais.persistence.model.mesos.Resources;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Resources of a Mesos task or framework ("resources" in the Mesos HTTP API: cpus, mem, disk, gpus
 * and the port ranges, for example "[31000-31002]"). The same thing as the model's Resources, under
 * the name the Mesos views use.
 */
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TaskResources extends Resources {

    public TaskResources(Double disk, Double mem, Double gpus, Double cpus, String ports) {
        super(disk, mem, gpus, cpus, ports);
    }
}
