/*
 * Groups what uninstalling a service involves: the actions to run, the janithor settings and a
 * secrets flag. It has plain getters and setters and no generated equality.
 */
package com.branonor.tais.persistence.model.service.uninstall;

import com.branonor.tais.persistence.model.service.action.Action;

import java.util.List;

public class UninstallConfiguration {

    private List<Action> actions;

    private JanithorConfiguration janithor;

    /**
     * A Boolean rather than a boolean, so it can stay null when unset, as it does after either
     * constructor.
     */
    private Boolean secrets;

    public UninstallConfiguration(List<Action> actions, JanithorConfiguration janithor){
        this.actions = actions;
        this.janithor = janithor;
    }

    public UninstallConfiguration(){}

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public JanithorConfiguration getJanithor() {
        return janithor;
    }

    public void setJanithor(JanithorConfiguration janithor) {
        this.janithor = janithor;
    }

    public Boolean getSecrets() {
        return secrets;
    }

    public void setSecrets(Boolean secrets) {
        this.secrets = secrets;
    }
}
