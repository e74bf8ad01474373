/*
 * Records which of the four uninstall steps succeeded; each flag starts false and changes only
 * when its step runs.
 */
package com.branonor.tais.senses.service.model;

public class TeardownStatus {

    public Boolean teardown = false;
    public Boolean resources = false;
    public Boolean exhibitor = false;
    public Boolean marathon = false;


    public TeardownStatus(Boolean teardown, Boolean resources, Boolean exhibitor, Boolean marathon) {
        this.teardown = teardown;
        this.resources = resources;
        this.exhibitor = exhibitor;
        this.marathon = marathon;
    }

    public TeardownStatus() {}

    /**
     * Auto-unboxes each flag, so a null passed to the four-argument constructor throws
     * NullPointerException here; evaluation stops at the first false.
     */
    public boolean validate() {
        return teardown && resources && exhibitor && marathon;
    }

    @Override
    public String toString() {
        return "TeardownStatus{" +
                "teardown=" + teardown +
                ", resources=" + resources +
                ", exhibitor=" + exhibitor +
                ", marathon=" + marathon +
                '}';
    }
}
