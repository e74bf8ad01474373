package com.branonor.tais.persistence.model.service.action;

/**
 * Action which performs operations with parameters.
 *
 * @param <T> Type of parameter T.
 */
public interface ParameterizedAction<T> extends Action {

    /**
     * Method which executes the action with parameters T.
     * @return ActionResponse
     */
    ActionResponse execute(T... params);
}
