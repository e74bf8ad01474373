package com.branonor.tais.controller.model.deployments;

import com.branonor.tais.service.model.External;
import com.branonor.tais.service.model.mesos.TaskResources;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service deployed in Marathon, with the Mesos tasks of its scheduler and of its framework.
 * totalTasks follows the tasks added; resources starts empty and adds up the tasks' resources.
 */
@Data
@NoArgsConstructor
public class DeployedApp {

    private String instanceName;
    private String serviceName;
    private String model;
    private String version;
    private int status;
    private int healthy;
    private Integer totalHealthyTasks;
    private int totalTasks;
    private TaskResources resources = new TaskResources();
    private List<String> actions = new ArrayList<>();
    private List<External> external = new ArrayList<>();
    private List<DeployedTask> tasks = new ArrayList<>();

    public void addTask(DeployedTask task) {
        tasks.add(task);
        totalTasks = tasks.size();
    }

    public void addTask(DeployedTask task, int index) {
        tasks.add(index, task);
        totalTasks = tasks.size();
    }

    public void addTasks(List<DeployedTask> newTasks) {
        tasks.addAll(newTasks);
        totalTasks = tasks.size();
    }
}
