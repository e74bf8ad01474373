package com.branonor.tais.service.model.mixins;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Mixin that simply prevents the uuid column to appear in json serialization.
 */
public class UUIDRemovedMixin {
    /**
     * Only the field name matters here. Jackson matches it to the target's uuid property and
     * leaves that property out of the JSON.
     */
    @JsonIgnore
    private String uuid;
}
