package com.branonor.tais.service.util;

import com.github.zafarkhaja.semver.Version;

import io.vavr.API;
import io.vavr.CheckedFunction0;
import io.vavr.control.Either;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator that compares versions according the *.semver convention.
 * You can configure the comparator if is non-semver versions will be first or last
 */
public class VersionComparator implements Comparator<String> {

    private final boolean nonSemVerFirst;

    public VersionComparator(boolean nonSemVerFirst) {
        this.nonSemVerFirst = nonSemVerFirst;
    }

    /**
     * Two semver strings compare by semver precedence, so "1.10.0" sorts after "1.2.0". A
     * non-semver string sorts before any semver one when nonSemVerFirst is set, and after it
     * otherwise. Two non-semver strings use plain string order.
     */
    @Override
    public int compare(String v1, String v2) {

        Either<String, Version> leftEither = toSemVer(v1);
        Either<String, Version> rightEither = toSemVer(v2);

        /* Let's both are valid semver convention */
        if (leftEither.isRight() && rightEither.isRight()) {
            return Comparator.<Version>naturalOrder().compare(leftEither.get(), rightEither.get());
        }

        /* Left is SemVer version, so let's set as precious or not */
        if(leftEither.isRight()) {
            return nonSemVerFirst ? 1 : -1;
        }

        if(rightEither.isRight()) {
            return nonSemVerFirst ? -1 :1;
        }

        /* If both are invalid semver, or fix them as first or last. In the comparation is using natural order */
        return nonSemVerFirst ?
               Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(leftEither.getLeft(), rightEither.getLeft()) :
               Comparator.nullsLast(Comparator.<String>naturalOrder()).compare(leftEither.getLeft(), rightEither.getLeft());

    }

    /**
     * Any parse failure becomes a Left that carries the original string, so that string can still
     * be compared.
     */
    private Either<String, Version> toSemVer(String version) {
        return API.Try((CheckedFunction0<Version> & Serializable) () -> Version.valueOf(version)).toEither(version);
    }
}
