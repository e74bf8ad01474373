/*
 * Groups a KIE ReleaseId with its RuleUnit list and an index; JSON input goes through
 * PackageUnitDeserializer, and the persistence id is the release id's external form. Identity
 * rests on the release id alone: equals and hashCode ignore rules and index, so two units with the
 * same release id but different rules are equal.
 */
package com.branonor.tais.service.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.branonor.tais.persistence.model.Persistable;

import java.util.List;

import org.kie.api.builder.ReleaseId;

@JsonDeserialize(using = PackageUnitDeserializer.class)
public class PackageUnit implements Persistable {

    private ReleaseId releaseId;
    private List<RuleUnit> rules;
    private Integer index;


    /**
     * Leaves releaseId null; equals, hashCode and getPersistenceId dereference it and throw
     * NullPointerException until setReleaseId is called.
     */
    public PackageUnit() {
    }

    /**
     * index defaults to 0 with this constructor.
     */
    public PackageUnit(ReleaseId releaseId, List<RuleUnit> rules) {
        this.releaseId = releaseId;
        this.rules = rules;
        this.index = 0;
    }

    public PackageUnit(ReleaseId releaseId, List<RuleUnit> rules, Integer index) {
        this.releaseId = releaseId;
        this.rules = rules;
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PackageUnit that = (PackageUnit) o;
        return releaseId.equals(that.releaseId);
    }

    @Override
    public int hashCode() {
        return releaseId.hashCode();
    }

    @Override
    public String toString() {
        // Prints the rule count rather than the rules, with a null list shown as 0.
        return "PackageUnit{" +
                "releaseId=" + releaseId +
                ", rules=" + (rules != null ? rules.size() : 0) +
                '}';
    }

    @Override
    public String getPersistenceId() {
        return releaseId.toExternalForm();
    }

    public ReleaseId getReleaseId() {
        return releaseId;
    }

    public List<RuleUnit> getRules() {
        return rules;
    }

    public Integer getIndex() {
        return index;
    }

    public void setReleaseId(ReleaseId releaseId) {
        this.releaseId = releaseId;
    }

    public void setRules(List<RuleUnit> rules) {
        this.rules = rules;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
