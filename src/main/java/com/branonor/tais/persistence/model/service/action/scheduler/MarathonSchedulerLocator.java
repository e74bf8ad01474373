package com.branonor.tais.persistence.model.service.action.scheduler;

import lombok.Data;

/**
 * SchedulerLocator that uses a marathon application id to id the scheduler.
 */
@Data
public class MarathonSchedulerLocator implements SchedulerLocator {

    private String marathonAppId;

    public MarathonSchedulerLocator(String marathonAppId) {
        this.marathonAppId = marathonAppId;
    }

    /**
     * Method to get the name locator.
     *
     * @return the marathon application id
     */
    @Override
    public String getNameLocator() {
        // The application id itself is the locator key, returned unchanged.
        return marathonAppId;
    }

    /**
     * Jackson can create instances through this private constructor, while other code must supply
     * an application id.
     */
    private MarathonSchedulerLocator(){

    }
}
