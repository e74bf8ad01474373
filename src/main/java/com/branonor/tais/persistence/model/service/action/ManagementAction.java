package com.branonor.tais.persistence.model.service.action;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Data;

import org.springframework.http.HttpMethod;

/**
 * A RestAction which performs a management request.
 */
@JsonDeserialize(as = ManagementAction.class)
@Data
public class ManagementAction extends RestAction {

    /**
    * Management path.
    */
    private String managementPath;

    /**
     * Constructor with attributes.
     * @param verb to be performed
     * @param path to connect
     * @param expect to be returned
     * @param managementPath to be performed
     */
    public ManagementAction(HttpMethod verb, String path, int expect, String managementPath) {
        // managementPath is only stored. Execute is inherited unchanged, so this class adds no
        // request behaviour of its own.
        super(verb, path, expect);
        this.managementPath = managementPath;
    }

    /**
     * Default constructor.
     */
    public ManagementAction() {
        // Jackson builds the object through this constructor and then fills the fields through the
        // Lombok setters.
        super();
    }
}
