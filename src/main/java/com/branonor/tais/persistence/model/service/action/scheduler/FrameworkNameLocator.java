package com.branonor.tais.persistence.model.service.action.scheduler;

import lombok.Data;

/**
 * SchedulerLocator that uses a mesosFrameworkName to id the scheduler.
 */
@Data
public class FrameworkNameLocator implements SchedulerLocator {

    /**
     * Mesos framework name.
     */
    private String mesosFrameworkName;

    public FrameworkNameLocator(String mesosFrameworkName) {
        this.mesosFrameworkName = mesosFrameworkName;
    }

    /**
     * Jackson can create instances through this private constructor, while other code must supply
     * a name.
     */
    private FrameworkNameLocator(){

    }

    /**
     * The framework name itself is the locator key, returned unchanged.
     */
    @Override
    public String getNameLocator() {
        return mesosFrameworkName;
    }

}
