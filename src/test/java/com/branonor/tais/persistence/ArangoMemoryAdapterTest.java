/*
 * Exercises the Arango-backed MemoryAdapter against a running server. save returns the stored id,
 * loadOf reads back the documents of one type, load with classes returns every stored document not
 * of those classes, and delete removes a document. The last test points at a port with no server
 * and checks that failures come back as empty results and recorded errors instead of exceptions.
 */
package com.branonor.tais.persistence;

import com.branonor.tais.cns.memory.MemoryAdapter;
import com.branonor.tais.config.model.ClusterReadySchema;
import com.branonor.tais.persistence.model.Persistable;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.service.model.PackageUnit;
import com.branonor.tais.service.model.RuleUnit;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.drools.compiler.kproject.ReleaseIdImpl;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs against the ArangoDB stand-in (stubs/hosts) on 127.0.0.1:8529, with the credentials that
 * stubs/hosts/vault-seed.json seeds at userland/passwords/arango. It removes what it stores and
 * leaves the other documents alone.
 */
public class ArangoMemoryAdapterTest {

    /**
     * JUnit 4 builds a new test-class instance for each test method, so every test gets its own
     * adapter.
     */
    private final MemoryAdapter memory = new ArangoMemoryAdapter("http://127.0.0.1:8529", "root", "arango-root-pass");

    @Test
    public void packageUnitIsSavedLoadedAndDeleted() {
        PackageUnit unit = new PackageUnit(new ReleaseIdImpl("com.example", "rules", "1.2.0"),
                Collections.singletonList(new RuleUnit("extra.drl", "rule \"x\" when then end")), 3);

        assertTrue(memory.isAlive());
        // The id returned for this unit is its release id's group, artifact and version joined by
        // colons.
        assertEquals(Optional.of("com.example:rules:1.2.0"), memory.save(unit));

        // Matches by equals rather than by id, because other package units may already be stored.
        // get() fails the test if the unit was not read back.
        PackageUnit stored = memory.loadOf(PackageUnit.class).stream().filter(unit::equals).findFirst().get();
        // The index given to the constructor (3) survives the round trip.
        assertEquals(Integer.valueOf(3), stored.getIndex());
        assertEquals("rule \"x\" when then end", stored.getRules().get(0).getContent());

        memory.delete(unit);
        assertFalse(memory.loadOf(PackageUnit.class).contains(unit));
    }

    @Test
    public void packageUnitWithoutRulesIsLoadedBackWithNone() {
        // Only the release id is set and no rules are given.
        PackageUnit unit = new PackageUnit();
        unit.setReleaseId(new ReleaseIdImpl("com.example", "rules", "1.3.0"));
        memory.save(unit);
        try {
            // Reads back an empty rule list, not null, since isEmpty would throw on null.
            assertTrue(memory.loadOf(PackageUnit.class).stream().filter(unit::equals).findFirst().get().getRules().isEmpty());
        } finally {
            // Runs in finally, so the unit is removed even when the assertion fails.
            memory.delete(unit);
        }
    }

    @Test
    public void secretInfoIsLoadedAmongTheTypesNotExcluded() {
        SecretInfo secret = new SecretInfo("deploy-1", "/userland/certificates/svc", SecretInfo.CERTIFICATE_TYPE);
        PackageUnit unit = new PackageUnit(new ReleaseIdImpl("com.example", "rules", "2.0.0"), Collections.emptyList(), 0);
        memory.save(secret);
        memory.save(unit);

        // Passing PackageUnit and ClusterReadySchema excludes those types, so the unit saved above
        // must not appear while the secret must.
        List<Persistable> longTermMemory = memory.load(PackageUnit.class, ClusterReadySchema.class);
        assertFalse(longTermMemory.stream().anyMatch(p -> p instanceof PackageUnit || p instanceof ClusterReadySchema));
        // Finds the secret by persistence id and casts it back to SecretInfo to check that its
        // fields were restored.
        SecretInfo stored = (SecretInfo) longTermMemory.stream()
                .filter(p -> secret.getPersistenceId().equals(p.getPersistenceId())).findFirst().get();
        assertEquals("/userland/certificates/svc", stored.getPath());
        assertEquals("deploy-1", stored.getDeploymentUuid());

        memory.delete(secret);
        memory.delete(unit);
        // After deletion, no stored SecretInfo has this persistence id.
        assertFalse(memory.loadOf(SecretInfo.class).stream().anyMatch(s -> secret.getPersistenceId().equals(s.getPersistenceId())));
    }

    @Test
    public void withoutServerNothingEscapes() {
        // Nothing listens on port 1, so every call below fails to reach a server.
        MemoryAdapter absent = new ArangoMemoryAdapter("http://127.0.0.1:1", "root", "x");

        assertFalse(absent.isAlive());
        assertTrue(absent.loadOf(ClusterReadySchema.class).isEmpty());
        assertTrue(absent.load().isEmpty());
        // A failed save yields an empty Optional instead of an id.
        assertEquals(Optional.empty(), absent.save(new SecretInfo("d", "/p", SecretInfo.PASSWORD_TYPE)));
        // errors is a static field on MemoryAdapter, so errors are collected across all adapter
        // instances; flushErrors empties that shared list.
        assertFalse(MemoryAdapter.errors.isEmpty());
        absent.flushErrors();
        assertTrue(MemoryAdapter.errors.isEmpty());
    }
}
