package com.branonor.tais.service.model.mesos;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a framework (app) in mesos state.json
 */
public class MesosApp {

    /**
     * Maps the JSON "id" key. equals and hashCode use only this field, so it must be set before
     * either is called.
     */
    @JsonProperty("id")
    private String frameworkId;

    /**
     * Timestamps go through UnixTimestampDeserializer, not Jackson's default Date handling.
     */
    @JsonProperty("registered_time")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date registeredTime;

    @JsonProperty("unregistered_time")
    @JsonDeserialize(using = UnixTimestampDeserializer.class)
    private Date unregisteredTime;

    private String name;

    private String pid;

    private String user;

    private String role;

    private String principal;

    private String host;

    private TaskResources resources;

    /**
     * Starts empty so that an app whose JSON has no "tasks" key still returns an empty list.
     */
    private List<MesosTask> tasks = new ArrayList<>();

    /**
     * Has no initializer. After the no-arg constructor it stays null unless the JSON has
     * "completed_tasks". The full constructor sets it to an empty list.
     */
    @JsonProperty("completed_tasks")
    private List<MesosTask> completed;

    /**
     * Stays null unless the JSON has "unreachable_tasks" or the setter is called.
     */
    @JsonProperty("unreachable_tasks")
    private List<MesosTask> unreachable;

    private List<MesosTask> orphaned = new ArrayList<>();

    public MesosApp() { }

    /**
     * Creates an app with the given data and an empty list of completed tasks.
     * @param frameworkId the Mesos identifier for this app.
     * @param registeredTime the time the app was registered.
     * @param unregisteredTime the time the app was unregistered.
     * @param name the app name.
     * @param pid the app pid.
     * @param user the app user.
     * @param role the app role.
     * @param principal the app principal.
     */
    public MesosApp(String frameworkId,
                    Date registeredTime,
                    Date unregisteredTime,
                    String name, String pid, String user, String role, String principal) {
        this.frameworkId = frameworkId;
        this.registeredTime = registeredTime;
        this.unregisteredTime = unregisteredTime;
        this.completed = new ArrayList<>();
        this.name = name;
        this.pid = pid;
        this.user = user;
        this.role = role;
        this.principal = principal;
    }

    /**
     * Adds a new task to this app.
     * @param task the task to be added.
     */
    public void addTask(MesosTask task) {
        // setTasks can store null, so the list is recreated here before adding.
        if (this.tasks == null) {
            this.tasks = new ArrayList<>();
        }

        this.tasks.add(task);
    }

    /**
     * Adds a new completed task to this app.
     * @param task the completed task to be added.
     */
    public void addCompletedTask(MesosTask task) {
        // The list is null after the no-arg constructor when the JSON has no "completed_tasks".
        if (this.completed == null) {
            this.completed = new ArrayList<>();
        }

        this.completed.add(task);
    }

    @Override
    public String toString() {
        return "MesosApp{"
                + "name='" + name + '\''
                + ", frameworkId='" + frameworkId + '\''
                + '}';
    }

    /**
     * Two apps are equal when their framework ids match, whatever their other fields hold. A null
     * frameworkId throws NullPointerException here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses getClass, so an instance of a subclass is never equal to a plain MesosApp.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MesosApp that = (MesosApp) o;

        return frameworkId.equals(that.frameworkId);
    }

    @Override
    public int hashCode() {
        return frameworkId.hashCode();
    }

    public String getFrameworkId() {
        return frameworkId;
    }

    public Date getRegisteredTime() {
        return registeredTime;
    }

    public Date getUnregisteredTime() {
        return unregisteredTime;
    }

    public String getName() {
        return name;
    }

    public String getPid() {
        return pid;
    }

    public String getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getHost() {
        return host;
    }

    public TaskResources getResources() {
        return resources;
    }

    /**
     * These getters return the stored list itself, so changes made by callers change this app.
     */
    public List<MesosTask> getTasks() {
        return tasks;
    }

    public List<MesosTask> getCompleted() {
        return completed;
    }

    public List<MesosTask> getUnreachable() {
        return unreachable;
    }

    public List<MesosTask> getOrphaned() {
        return orphaned;
    }

    public void setFrameworkId(String frameworkId) {
        this.frameworkId = frameworkId;
    }

    public void setRegisteredTime(Date registeredTime) {
        this.registeredTime = registeredTime;
    }

    public void setUnregisteredTime(Date unregisteredTime) {
        this.unregisteredTime = unregisteredTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setResources(TaskResources resources) {
        this.resources = resources;
    }

    public void setTasks(List<MesosTask> tasks) {
        this.tasks = tasks;
    }

    public void setCompleted(List<MesosTask> completed) {
        this.completed = completed;
    }

    public void setUnreachable(List<MesosTask> unreachable) {
        this.unreachable = unreachable;
    }

    public void setOrphaned(List<MesosTask> orphaned) {
        this.orphaned = orphaned;
    }
}
