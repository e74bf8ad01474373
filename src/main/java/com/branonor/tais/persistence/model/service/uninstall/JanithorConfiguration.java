/*
 * Holds uninstall settings under the janithor name: a list of on-action errors, an exhibitor
 * prefix and an exhibitor path. Lombok builds equals, hashCode and toString from all three fields.
 */
package com.branonor.tais.persistence.model.service.uninstall;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

@ToString
@EqualsAndHashCode
public class JanithorConfiguration implements Serializable {

    private List<String> onActionErrors;
    private String exhibitorPrefix;
    private String exhibitorPath;

    public JanithorConfiguration(){}

    /**
     * Sets only the exhibitor pair, so onActionErrors stays null.
     */
    public JanithorConfiguration(String exhibitorPrefix, String exhibitorPath){
        this.exhibitorPrefix = exhibitorPrefix;
        this.exhibitorPath = exhibitorPath;
    }

    /**
     * Sets only the error list, so both exhibitor fields stay null.
     */
    public JanithorConfiguration(List<String> onActionErrors){
        this.onActionErrors = onActionErrors;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it show up here.
     */
    public List<String> getOnActionErrors() {
        return onActionErrors;
    }

    public String getExhibitorPrefix() {
        return exhibitorPrefix;
    }

    public String getExhibitorPath() {
        return exhibitorPath;
    }

    public void setOnActionErrors(List<String> onActionErrors) {
        this.onActionErrors = onActionErrors;
    }

    public void setExhibitorPrefix(String exhibitorPrefix) {
        this.exhibitorPrefix = exhibitorPrefix;
    }

    public void setExhibitorPath(String exhibitorPath) {
        this.exhibitorPath = exhibitorPath;
    }
}
