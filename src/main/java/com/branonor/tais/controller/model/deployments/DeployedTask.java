package com.branonor.tais.controller.model.deployments;

import com.branonor.tais.controller.model.SandboxItem;
import com.branonor.tais.service.model.mesos.TaskResources;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Mesos task of a deployed service. healthy is 1 (healthy), 0 (not healthy) or 2 (decided by
 * its Mesos state); timestamp is the time of its newest status, in milliseconds.
 */
@Data
@NoArgsConstructor
public class DeployedTask {

    private String id;
    private String name;
    private String state;
    private int healthy;
    private TaskResources resources;
    private long timestamp;
    private String host;
    private String calicoIP;
    private String marathonServiceName;
    private List<SandboxItem> logs;
}
