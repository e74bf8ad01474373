package com.branonor.tais.service.model.mesos;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Date;

/**
 * Reads the Unix timestamps of the Mesos HTTP API, seconds since the epoch with a fraction (for
 * example 1528891394.12345), as dates.
 */
public class UnixTimestampDeserializer extends StdDeserializer<Date> {

    private static final long serialVersionUID = 1L;

    public UnixTimestampDeserializer() {
        super(Date.class);
    }

    @Override
    public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        double seconds = p.getValueAsDouble();
        return new Date(Math.round(seconds * 1000));
    }
}
