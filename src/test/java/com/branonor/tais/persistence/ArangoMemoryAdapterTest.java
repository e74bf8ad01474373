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
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs against the ArangoDB stand-in (stubs/hosts) on 127.0.0.1:8529, with the credentials that
 * stubs/hosts/vault-seed.json seeds at userland/passwords/arango.
 */
public class ArangoMemoryAdapterTest {

    private final MemoryAdapter memory = new ArangoMemoryAdapter("http://127.0.0.1:8529", "root", "arango-root-pass");

    @Before
    public void emptyCollections() {
        memory.truncate(PackageUnit.class);
        memory.truncate(SecretInfo.class);
    }

    @Test
    public void packageUnitIsSavedLoadedAndDeleted() {
        PackageUnit unit = new PackageUnit(new ReleaseIdImpl("com.example", "rules", "1.2.0"),
                Collections.singletonList(new RuleUnit("extra.drl", "rule \"x\" when then end")), 3);

        assertTrue(memory.isAlive());
        assertEquals(Optional.of("com.example:rules:1.2.0"), memory.save(unit));

        List<PackageUnit> stored = memory.loadOf(PackageUnit.class);
        assertEquals(1, stored.size());
        assertEquals(unit, stored.get(0));
        assertEquals(Integer.valueOf(3), stored.get(0).getIndex());
        assertEquals("rule \"x\" when then end", stored.get(0).getRules().get(0).getContent());

        memory.delete(unit);
        assertTrue(memory.loadOf(PackageUnit.class).isEmpty());
    }

    @Test
    public void secretInfoIsLoadedAmongTheTypesNotExcluded() {
        SecretInfo secret = new SecretInfo("deploy-1", "/userland/certificates/svc", SecretInfo.CERTIFICATE_TYPE);
        memory.save(secret);
        memory.save(new PackageUnit(new ReleaseIdImpl("com.example", "rules", "2.0.0"), Collections.emptyList(), 0));

        List<Persistable> longTermMemory = memory.load(PackageUnit.class, ClusterReadySchema.class);
        assertEquals(1, longTermMemory.size());
        SecretInfo stored = (SecretInfo) longTermMemory.get(0);
        assertEquals("/userland/certificates/svc", stored.getPath());
        assertEquals("deploy-1", stored.getDeploymentUuid());
        assertEquals(secret.getPersistenceId(), stored.getPersistenceId());

        memory.delete(secret);
        assertTrue(memory.loadOf(SecretInfo.class).isEmpty());
    }

    @Test
    public void withoutServerNothingEscapes() {
        MemoryAdapter absent = new ArangoMemoryAdapter("http://127.0.0.1:1", "root", "x");

        assertFalse(absent.isAlive());
        assertTrue(absent.loadOf(ClusterReadySchema.class).isEmpty());
        assertTrue(absent.load().isEmpty());
        assertEquals(Optional.empty(), absent.save(new SecretInfo("d", "/p", SecretInfo.PASSWORD_TYPE)));
        assertFalse(MemoryAdapter.errors.isEmpty());
        absent.flushErrors();
        assertTrue(MemoryAdapter.errors.isEmpty());
    }
}
