package com.branonor.tais.service.model.mesos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task of a framework in the Mesos master's /frameworks ("tasks", "completed_tasks",
 * "unreachable_tasks").
 */
@Data
@NoArgsConstructor
public class MesosTask {

    /**
     * Task states of Mesos.
     */
    public enum Status {
        TASK_STAGING,
        TASK_STARTING,
        TASK_RUNNING,
        TASK_KILLING,
        TASK_FINISHED,
        TASK_FAILED,
        TASK_KILLED,
        TASK_ERROR,
        TASK_LOST,
        TASK_DROPPED,
        TASK_UNREACHABLE,
        TASK_GONE,
        TASK_GONE_BY_OPERATOR,
        TASK_UNKNOWN
    }

    @JsonProperty("id")
    private String taskId;

    private String name;

    @JsonProperty("framework_id")
    private String frameworkId;

    @JsonProperty("slave_id")
    private String slaveId;

    /**
     * One of {@link Status}, as text.
     */
    private String state;

    private TaskResources resources;

    private List<TaskStatus> statuses;

    /**
     * Sandbox directory of the task on its agent. Not part of the master's answer; it is read from
     * the agent's state and set afterwards.
     */
    @JsonIgnore
    private String directory;

    /**
     * IP address of the task's container in its (Calico) network: the first address reported by
     * the newest status that reports one, null if none does.
     */
    @JsonIgnore
    public String getCalicoIP() {
        if (statuses == null) {
            return null;
        }
        return statuses.stream()
                .filter(status -> status.getIpAddresses() != null && !status.getIpAddresses().isEmpty())
                .sorted(Comparator.comparing(TaskStatus::getTimestamp, Comparator.nullsLast(Comparator.reverseOrder())))
                .map(status -> status.getIpAddresses().get(0))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }
}
