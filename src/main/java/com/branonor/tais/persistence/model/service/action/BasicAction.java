package com.branonor.tais.persistence.model.service.action;

/**
 * Basic action can perform operations without parameters.
 */
public interface BasicAction extends Action {

}
