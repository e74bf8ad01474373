/*
 * Builds its target URL at execution time by joining a scheduler endpoint with the relative path.
 * Both the endpoint and the scheduler locator are excluded from JSON, so a deserialized instance
 * has neither and needs the endpoint set before execute is called. toString shows the expected
 * values only when there are some.
 */
package com.branonor.tais.persistence.model.service.action;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.branonor.tais.persistence.model.service.action.scheduler.SchedulerLocator;

import java.util.List;

import lombok.Data;

import org.springframework.http.HttpMethod;

/**
 * Action which contacts with a scheduler using a {@code SchedulerLocator}.
 */
@JsonDeserialize(as = SchedulerAction.class)
@Data
public class SchedulerAction extends RestAction {

    /**
     * Scheduler locator to retrieve the scheduler data.
     */
    @JsonIgnore
    private SchedulerLocator schedulerLocator;

    /**
     * Base URL that execute joins with the path; if it is null, execute throws a
     * NullPointerException.
     */
    @JsonIgnore
    private String schedulerEndpoint;

    public SchedulerAction() {
        super();
    }

    public SchedulerAction(String schedulerEndpoint, String path, HttpMethod verb, int expect) {
        super(verb, path, expect);
        this.schedulerEndpoint = schedulerEndpoint;
    }

    public SchedulerAction(String schedulerEndpoint, String path, HttpMethod verb, List<Integer> expect) {
        super(verb, path, expect);
        this.schedulerEndpoint = schedulerEndpoint;
    }

    @Override
    public ActionResponse execute() {
        // Both normalizations write back into the fields, so later calls find them already
        // adjusted and change nothing more.
        if (!this.getSchedulerEndpoint().endsWith("/")) {
            this.setSchedulerEndpoint(this.getSchedulerEndpoint().concat("/"));
        }

        // Only one leading slash is removed, so "//a" becomes "/a".
        if(this.getPath().startsWith("/")) {
            this.setPath(this.getPath().substring(1));
        }

        return super.execute(this.getSchedulerEndpoint().concat(this.getPath()));
    }

    @Override
    public String toString() {

        // The expect entry is left out when the expected value list is null or empty.
        if (this.getExpect() == null || this.getExpect().isEmpty()) {
            return "{" +
                    "verb=" + this.getVerb() +
                    ", path='" + this.getPath() + '\'' +
                    ", schedulerEndpoint=" + schedulerEndpoint +
                    '}';
        } else {
            return "{" +
                    "verb=" + this.getVerb() +
                    ", path='" + this.getPath() + '\'' +
                    ", expect=" + this.getExpect() +
                    ", schedulerEndpoint=" + schedulerEndpoint +
                    '}';
        }
    }

    public SchedulerLocator getSchedulerLocator(){
        return schedulerLocator;
    }

    public String getSchedulerEndpoint(){
        return schedulerEndpoint;
    }

    public void setSchedulerLocator(SchedulerLocator schedulerLocator) {
        this.schedulerLocator = schedulerLocator;
    }

    public void setSchedulerEndpoint(String schedulerEndpoint) {
        this.schedulerEndpoint = schedulerEndpoint;
    }
}
