package com.branonor.tais;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends StandInsContextTest {

    @Test
    public void contextStartsAgainstTheStandInsAndHealthIsUp() {
        JsonNode health = rest.getForObject("/health", JsonNode.class);
        assertEquals("UP", health.get("status").asText());
    }
}
