/*
 * Abstract Callback for result type R that carries an instance name plus an optional retry count
 * and delay, each read and replaced through plain getters and setters.
 */
package com.branonor.tais.senses.service.model;

import com.branonor.tais.cns.Callback;

/**
 * retries and delay stay null unless a constructor or setter provides them.
 */
public abstract class MarathonSenseCallback<R> extends Callback<R> {

    private String instanceName;
    private Integer retries;
    private Long delay;

    public MarathonSenseCallback(String instanceName) {
        this.instanceName = instanceName;
    }

    /**
     * An int second argument binds to this Integer overload, while a long argument binds to the
     * Long one; a bare null second argument matches both and does not compile.
     */
    public MarathonSenseCallback(String instanceName, Integer retries) {
        this.instanceName = instanceName;
        this.retries = retries;
    }

    public MarathonSenseCallback(String instanceName, Long delay) {
        this.instanceName = instanceName;
        this.delay = delay;
    }

    public MarathonSenseCallback(String instanceName, Integer retries, Long delay) {
        this.instanceName = instanceName;
        this.retries = retries;
        this.delay = delay;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public Integer getRetries() {
        return retries;
    }

    /**
     * No range check is made, so null, zero or negative counts are stored as given.
     */
    public void setRetries(Integer retries) {
        this.retries = retries;
    }

    public Long getDelay() {
        return delay;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }
}
