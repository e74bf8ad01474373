/*
 * Exercises KnowledgeConfig without a Spring context, using package units built in code. unit
 * gives rules with arbitrary content for the grouping test. inserting gives a rule with an empty
 * condition that inserts its own name, so the string facts left in a session after fired show
 * which units were compiled into it. withCoreUnit wires a mocked ApplicationContext whose
 * ArangoCredentials point at port 1 of the local host.
 */
package com.branonor.tais.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.branonor.tais.config.model.ArangoCredentials;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.service.model.PackageUnit;
import com.branonor.tais.service.model.RuleUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.drools.compiler.kproject.ReleaseIdImpl;
import org.junit.Test;
import org.kie.api.builder.ReleaseId;
import org.kie.api.runtime.KieSession;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * How KnowledgeConfig groups rule packages by release and builds one container per release,
 * without the memory store (its URL points at a closed port).
 */
public class KnowledgeConfigTest {

    /**
     * nameAndContent alternates rule name and content; with an odd count, the content index of the
     * last name runs past the end and throws.
     */
    private static PackageUnit unit(String artifact, String version, String... nameAndContent) {
        List<RuleUnit> rules = new ArrayList<>();
        for (int i = 0; i < nameAndContent.length; i += 2) {
            rules.add(new RuleUnit(nameAndContent[i], nameAndContent[i + 1]));
        }
        return new PackageUnit(new ReleaseIdImpl("g", artifact, version), rules);
    }

    /** A unit whose one rule inserts the text {@code fact} into the session. */
    private static PackageUnit inserting(String group, String artifact, String version, String fact) {
        // The empty when part makes the rule fire once in each session, inserting the fact string.
        return new PackageUnit(new ReleaseIdImpl(group, artifact, version), Arrays.asList(new RuleUnit(fact + ".drl",
                "package t;\nrule \"" + fact + "\"\nwhen\nthen\n    insert(\"" + fact + "\");\nend\n")));
    }

    /**
     * Releases 1.0.1 and 1.0.7 share the key 1.0, and 2.1.0-rc1 falls under 2.1, while dev and
     * base stay as they are. Keys keep the order in which they first appear.
     */
    @Test
    public void rulesAreGroupedByReleaseInOrderOfFirstAppearanceAndTheFirstRuleOfANameWins() {
        Map<String, List<String>> byRelease = new KnowledgeConfig().sortRulesByRelease(Arrays.asList(
                unit("a", "1.0.1", "a.drl", "A", "shared.drl", "shared of a"),
                unit("dev", "dev", "d.drl", "D"),
                unit("b", "1.0.7", "shared.drl", "shared of b", "b.drl", "B"),
                unit("c", "2.1.0-rc1", "c.drl", "C"),
                unit("core", "base", "core.drl", "CORE")));

        assertEquals(Arrays.asList("1.0", "dev", "2.1", "base"), new ArrayList<>(byRelease.keySet()));
        // Compared as sets because the order within a release is not asserted. shared.drl of a
        // came first, so shared of b is missing.
        assertEquals(new HashSet<>(Arrays.asList("A", "shared of a", "B")), new HashSet<>(byRelease.get("1.0")));
        assertEquals(Arrays.asList("D"), byRelease.get("dev"));
        assertEquals(Arrays.asList("C"), byRelease.get("2.1"));
        assertEquals(Arrays.asList("CORE"), byRelease.get("base"));
    }

    /** A config whose memory store is closed, holding the core unit only. */
    private static KnowledgeConfig withCoreUnit() {
        ArangoCredentials closed = new ArangoCredentials();
        closed.setUrl("http://127.0.0.1:1");
        ApplicationContext context = mock(ApplicationContext.class);
        when(context.getBean(ArangoCredentials.class)).thenReturn(closed);
        KnowledgeConfig config = new KnowledgeConfig();
        ReflectionTestUtils.setField(config, "context", context);
        // A mutable list, because addPackageUnit inserts into it; the list from Arrays.asList
        // alone is fixed-size.
        config.setPackageUnits(new ArrayList<>(Arrays.asList(inserting("com.branonor.tais", "core", "base", "core"))));
        return config;
    }

    /**
     * Traces the order: [core]; one at 0 gives [one, core]; two at 5 still ends before core as
     * [one, two, core]; dev at 1 gives [one, dev, two, core].
     */
    @Test
    public void eachReleaseGetsTheCoreRulesPlusItsOwnAndTheCoreUnitStaysLast() throws Exception {
        KnowledgeConfig config = withCoreUnit();

        config.addPackageUnit(inserting("g", "one", "1.0.1", "one"), 0);
        config.addPackageUnit(inserting("g", "two", "2.1.0", "two"), 5);
        config.addPackageUnit(inserting("g", "dev", "dev", "dev"), 1);

        assertEquals(Arrays.asList("g:one:1.0.1", "g:dev:dev", "g:two:2.1.0", "com.branonor.tais:core:base"),
                config.getPackageUnits().stream().map(u -> u.getReleaseId().toExternalForm()).collect(Collectors.toList()));
        // The dev unit is left out of the current release ids.
        assertEquals(Arrays.asList("g:one:1.0.1", "g:two:2.1.0", "com.branonor.tais:core:base"),
                config.getCurrentReleaseIds().stream().map(ReleaseId::toExternalForm).collect(Collectors.toList()));
        // A 1.0.4 deploy gets the 1.0 container, so core and one fire; 3.0.0 has no container and
        // gets an empty Optional.
        assertEquals(set("core", "one"), fired(config.deploySession("1.0.4").get()));
        assertEquals(set("core", "two"), fired(config.deploySession("2.1.0").get()));
        assertFalse(config.deploySession("3.0.0").isPresent());
        // The non-semver unit is compiled into no container.
        assertEquals(set("core"), fired(config.getDefaultSession().get()));
    }

    /**
     * The orphan names a parent descriptor that the config does not hold.
     */
    @Test
    public void aChildWhoseParentIsGoneIsLeftOutOfTheDeploySessionsAndTheOtherDescriptorsStay() throws Exception {
        KnowledgeConfig config = withCoreUnit();
        config.addPackageUnit(inserting("g", "one", "1.0.1", "one"), 0);
        ServiceConfiguration web = new ServiceConfiguration("web", "basic", "1.0.0");
        ServiceConfiguration orphan = new ServiceConfiguration("app", "child", "1.0.0",
                new DescriptorIdentifier("removed-parent", "template", "1.0.0"));
        config.universeSession().get().insert(web);
        config.universeSession().get().insert(orphan);

        // Both facts went into the universe session, and the deploy session built afterwards is
        // checked for them.
        Set<Object> facts = fired(config.deploySession("1.0.4").get());

        assertTrue(facts.contains(web));
        assertFalse(facts.contains(orphan));
    }

    private static Set<String> set(String... facts) {
        return new HashSet<>(Arrays.asList(facts));
    }

    /**
     * The objects are copied before dispose, because the session cannot be read after it.
     */
    private static Set<Object> fired(KieSession session) {
        session.fireAllRules();
        Set<Object> facts = new HashSet<>(session.getObjects());
        session.dispose();
        return facts;
    }
}
