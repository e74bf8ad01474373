package com.branonor.tais.prerequisites.sdl;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.branonor.tais.persistence.model.service.prerequisites.Prerequisite;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Prerequisite whose parameter values come from service discovery queries written in SDL, for
 * example "ServiceQuery(serviceName 'postgres', toReturn 'serviceLabel')". Descriptors name it with
 * "type": "prerequisiteDependency".
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(as = PrerequisiteDependency.class)
public class PrerequisiteDependency extends Prerequisite {

    private List<String> dependencies;

}
