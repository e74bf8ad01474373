package com.branonor.tais.senses.service.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One descriptor of the last Universe snapshot with the MD5 of its JSON, used to tell updated
 * descriptors from unchanged ones.
 */
@Data
@AllArgsConstructor
public class UniverseCachedItem {

    private JsonNode descriptor;

    private String hash;
}
