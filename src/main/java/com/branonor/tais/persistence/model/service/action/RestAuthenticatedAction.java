package com.branonor.tais.persistence.model.service.action;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Data;

import org.springframework.http.HttpMethod;

/**
 * Action which performs requests to a Rest service with credentials.
 */
@JsonDeserialize(as = RestAuthenticatedAction.class)
@Data
public class RestAuthenticatedAction extends RestAction {

    /**
     * Credentials.
     */
    private String credentials;

    /**
     * Constructor with credentials.
     * @param credentials for the destination
     */
    public RestAuthenticatedAction(String credentials) {
        // Verb, path and expect are left as the no-argument RestAction constructor sets them.
        this.credentials = credentials;

    }

    /**
     * Constructor with HTTP verb and path.
     * @param credentials for the destination
     * @param verb to be performed
     * @param path to connect
     * @param expect to be returned
     */
    public RestAuthenticatedAction(String credentials, HttpMethod verb, String path, int expect) {
        super(verb, path, expect);
        this.credentials = credentials;
    }

    /**
     * Jackson deserialization uses this constructor, then fills credentials and the inherited
     * fields through setters.
     */
    public RestAuthenticatedAction() {
        super();
    }
}
