/*
 * Abstract callback base that holds JSON descriptors and descriptor identifiers, with Lombok
 * generating the accessors, equality and toString.
 */
package com.branonor.tais.senses.service.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.branonor.tais.cns.Callback;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import lombok.Data;

import java.util.List;

@Data
public abstract class UniverseSenseCallback<R> extends Callback<R> {

    private List<JsonNode> descriptors;
    private List<DescriptorIdentifier> ids;

}
