/*
 * Jackson deserializer that reads a property as a tree and picks the concrete subtype from its
 * shape: objects with a parametersAndSections field become UniverseServiceSection, and all others
 * become UniverseServiceParameter.
 */
package com.branonor.tais.controller.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class UniversePropertyDeserialize extends JsonDeserializer<UniverseProperty> {

    @Override
    public UniverseProperty deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        ObjectMapper om = (ObjectMapper) jp.getCodec();

        // Only the key's presence counts, so {"parametersAndSections": null} still maps to a
        // section.
        if (node.has("parametersAndSections")) {
            return om.treeToValue(node, UniverseServiceSection.class);
        } else {
            return om.treeToValue(node, UniverseServiceParameter.class);
        }
    }

}
