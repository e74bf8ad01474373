package com.branonor.tais.actions;

/**
 * Action that runs against a named target.
 *
 */
public interface TargetedAction {

    /**
     * PostgreSqlAction implements this through its own target field.
     */
    String getTarget();
}
