package com.branonor.tais.persistence.model.service.prerequisites;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A PrerequisiteRest sent with Basic credentials read from the Vault path credentials.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as = PrerequisiteRestAuthenticated.class)
public class PrerequisiteRestAuthenticated extends PrerequisiteRest {

    private String credentials;
}
