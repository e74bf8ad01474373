package com.branonor.tais.persistence.model.service.action;

/**
 * Action guarded by a JavaScript expression: it runs only when the expression yields true.
 */
public interface EvaluableAction extends Action {

    /**
     * Method which returns the guard expression.
     * @return the expression, or null when the action always runs
     */
    String getEvaluate();
}
