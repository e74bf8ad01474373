/*
 * An information-only kind of Prerequisite that passes its title and description up to the parent
 * class.
 */
package com.branonor.tais.persistence.model.service.prerequisites;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as  = PrerequisiteInfo.class)
public class PrerequisiteInfo extends Prerequisite{

    public PrerequisiteInfo(){}

    public PrerequisiteInfo(String title, String description) {
        super(title, description);
    }


}
