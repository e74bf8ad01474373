/*
 * Orders universe package models by model name with nulls first, then by version through
 * VersionComparator(true). modelReversed() and versionReversed() return new comparators with that
 * key's order reversed and leave the receiver unchanged. Reversing the model order also moves
 * nulls to the end.
 */
package com.branonor.tais.service.util;

import com.branonor.tais.service.model.UniversePackageModel;

import java.util.Comparator;

public class UniversePackageModelComparator implements Comparator<UniversePackageModel> {

    private boolean modelReversed;

    private boolean versionReversed;

    public UniversePackageModelComparator() {
        this(false, false);
    }

    /**
     * Package-private, so outside callers reach the reversed orders only through the two methods
     * below.
     */
    UniversePackageModelComparator(boolean modelReversed, boolean versionReversed) {
        this.modelReversed = modelReversed;
        this.versionReversed = versionReversed;
    }

    @Override
    public int compare(UniversePackageModel m1, UniversePackageModel m2) {
        // Both comparators are rebuilt from the two flags on every call.
        Comparator<String> modelComparator = modelReversed ?
                Comparator.nullsFirst(String::compareTo).reversed() :
                Comparator.nullsFirst(String::compareTo);
        Comparator<String> versionComparator = versionReversed ?
                new VersionComparator(true).reversed() :
                new VersionComparator(true);

        return Comparator.comparing(UniversePackageModel::getModel, modelComparator)
                .thenComparing(UniversePackageModel::getVersion, versionComparator)
                .compare(m1, m2);
    }

    /**
     * The flag is only ever set to true, never toggled, so calling this twice still gives a
     * reversed model order.
     */
    public UniversePackageModelComparator modelReversed() {
        return new UniversePackageModelComparator(true, versionReversed);
    }

    public UniversePackageModelComparator versionReversed() {
        return new UniversePackageModelComparator(modelReversed, true);
    }

}
