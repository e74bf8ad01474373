package com.branonor.tais.persistence.model.service.prerequisites;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A PrerequisiteRest sent to the API of the Mesos framework named target.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as = PrerequisiteScheduler.class)
public class PrerequisiteScheduler extends PrerequisiteRest {

    private String target;
}
