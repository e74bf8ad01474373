/*
 * Parses SDL sentences in two steps, from text to an SDLSentence and from that sentence to a model
 * object, and checks the fields of the resulting model. A domain with no matching model still
 * parses as a sentence but gives no model.
 */
package com.branonor.tais.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branonor.tais.actions.sdl.ACL;
import com.branonor.tais.actions.sdl.DB;
import com.branonor.tais.actions.sdl.GosecGroup;
import com.branonor.tais.actions.sdl.ZNode;
import com.branonor.tais.discovery.sdl.ServiceQuery;

import java.util.Arrays;
import java.util.Optional;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sentences as the actions and the service discovery write them, parsed twice (text to sentence,
 * sentence to model) by a parser that scans the package SDLConfig scans.
 */
public class SDLParserTest {

    /**
     * Built once for the whole class in buildParser and shared by every test.
     */
    private static SDLParser parser;

    @BeforeClass
    public static void buildParser() {
        // Scans the package tree under com.branonor.tais for the model classes that sentences bind
        // to.
        parser = new SDLParser("com.branonor.tais");
    }

    /**
     * Fails with the offending text when either step yields nothing; otherwise it returns the
     * model for the caller to cast.
     */
    private Object parse(String text) {
        Optional<SDLSentence> sentence = parser.parse(text);
        assertTrue("no sentence in " + text, sentence.isPresent());
        Optional<Object> model = parser.parse(sentence.get());
        assertTrue("no model for " + text, model.isPresent());
        return model.get();
    }

    @Test
    public void sentencesWithQuotedValues() {
        assertEquals("sales", ((DB) parse("DB(name 'sales')")).getName());
        // Double quotes work like single quotes, and a slash inside the value is kept.
        assertEquals("/kafka/brokers", ((ZNode) parse("ZNode(name \"/kafka/brokers\")")).getName());
        // Several name–value pairs are separated by commas.
        ServiceQuery query = (ServiceQuery) parse("ServiceQuery(serviceName 'postgres', model 'agent', toReturn 'serviceLabel')");
        assertEquals("postgres", query.getServiceName());
        assertEquals("agent", query.getModel());
        assertEquals("serviceLabel", query.getToReturn());
    }

    @Test
    public void sentencesWithListsAndFlags() {
        // List items in brackets may be bare (u1) or quoted ('u2'), and both come back as strings.
        GosecGroup group = (GosecGroup) parse("GosecGroup(id 'g1', name 'Group one', users [u1, 'u2'])");
        assertEquals("Group one", group.getName());
        assertEquals(Arrays.asList("u1", "u2"), group.getUsers());

        // Unquoted true and false bind to boolean fields.
        ACL acl = (ACL) parse("ACL(name '/data', type 'path', allow [read, write], deny [delete], recursive true, tls false)");
        assertEquals(Arrays.asList("read", "write"), acl.getAllow());
        assertEquals(Arrays.asList("delete"), acl.getDeny());
        assertTrue(acl.getRecursive());
        assertFalse(acl.getTls());
    }

    @Test
    public void unknownDomainGivesNoModel() {
        // The first step succeeds on the syntax alone; the second gives an empty Optional because
        // no scanned model is named Unknown.
        Optional<SDLSentence> sentence = parser.parse("Unknown(name 'x')");
        assertTrue(sentence.isPresent());
        assertFalse(parser.parse(sentence.get()).isPresent());
    }
}
