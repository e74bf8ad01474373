package com.branonor.tais.persistence.model.service.prerequisites;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.http.HttpMethod;

/**
 * A request that must answer one of the expected codes before the service is deployed.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as = PrerequisiteRest.class)
public class PrerequisiteRest extends Prerequisite {

    private HttpMethod verb;

    private String path;

    private Object body;

    private Object headers;

    private List<Integer> expect;

    /**
     * "false" skips the prerequisite; unset counts as "true". May hold a ${...} placeholder.
     */
    private String enabled;

    public PrerequisiteRest() {
    }

    public PrerequisiteRest(HttpMethod verb, String path, int expect) {
        this.verb = verb;
        this.path = path;
        this.expect = Collections.singletonList(expect);
    }
}
