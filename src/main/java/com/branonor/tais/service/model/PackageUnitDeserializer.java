package com.branonor.tais.service.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.drools.compiler.kproject.ReleaseIdImpl;

public class PackageUnitDeserializer
        extends StdDeserializer<PackageUnit> {

    /**
     * A shared static mapper, so it does not pick up settings from the mapper that invoked this
     * deserializer.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    public PackageUnitDeserializer() {
        this(null);
    }

    public PackageUnitDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public PackageUnit deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);

        // The release id is built by hand from its group, artifact and version fields
        JsonNode jsonRID = node.at("/releaseId");
        // groupId, artifactId and version must all be present; if one is missing, get returns null
        // and textValue throws.
        ReleaseIdImpl releaseId = new ReleaseIdImpl(jsonRID.get("groupId")
                .textValue(), jsonRID.get("artifactId")
                .textValue(), jsonRID.get("version")
                .textValue());

        JsonNode jsonRules = node.at("/rules");
        // The rules node is written back to text and read again with the shared mapper. Null or
        // absent rules read as no rules.
        RuleUnit[] rules = mapper.readValue(mapper.writeValueAsString(jsonRules), RuleUnit[].class);

        // A missing index reads as 0, because asInt on a missing node returns 0.
        return new PackageUnit(releaseId, rules != null ? Arrays.asList(rules) : new ArrayList<>(), node.at("/index").asInt());
    }
}
