package com.branonor.tais.persistence.model.service.action.scheduler;

/**
 * Interface for locate a scheduler through any parameter.
 */
public interface SchedulerLocator {

    /**
     * Get the name locator.
     *
     * @return name locator.
     */
    String getNameLocator();
}
