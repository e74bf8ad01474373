/*
 * Turns a JSON array of constraints into a list of string lists. It accepts one constraint written
 * as a flat array, or several written as an array of arrays.
 */
package com.branonor.tais.persistence.model.service;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConstraintsDeserializer extends StdDeserializer<List<List<String>>> {

    public ConstraintsDeserializer() {
        this(null);
    }

    public ConstraintsDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public List<List<String>> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        // The token must be a JSON array, which is read whole as a tree before conversion.
        ArrayNode list = jsonParser.getCodec().readTree(jsonParser);
        List<List<String>> out = new ArrayList<>();
        // An empty array yields an empty list. Example: ["hostname","UNIQUE"] becomes
        // [["hostname","UNIQUE"]], while [["a","b"]] is returned unchanged.
        if (list.size() > 0) {
            // A flat array is a single constraint; an array of arrays is a list of constraints
            if (!(list.get(0) instanceof ArrayNode)) {
                out.add(new ObjectMapper().treeToValue(list, ArrayList.class));
            } else {
                out = new ObjectMapper().treeToValue(list, ArrayList.class);
            }
        }
        return out;
    }
}
