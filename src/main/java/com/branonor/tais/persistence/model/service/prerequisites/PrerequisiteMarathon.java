package com.branonor.tais.persistence.model.service.prerequisites;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A PrerequisiteRest sent to the API of the scheduler deployed as the Marathon app target.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as = PrerequisiteMarathon.class)
public class PrerequisiteMarathon extends PrerequisiteRest {

    private String target;
}
