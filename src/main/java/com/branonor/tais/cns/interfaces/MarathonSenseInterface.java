/*
 * Abstract sense over the Marathon client's v2 model for scaling, listing, restarting and
 * deploying apps. Unlike the Void-keyed senses, it leaves its nerve and callback types generic.
 */
package com.branonor.tais.cns.interfaces;

import com.branonor.tais.cns.Callback;
import com.branonor.tais.persistence.model.ErrorConcept;

import java.util.List;
import java.util.Optional;

import mesosphere.marathon.client.model.v2.App;
import mesosphere.marathon.client.model.v2.Result;
import mesosphere.marathon.client.model.v2.VersionedApp;

public abstract class MarathonSenseInterface<N, C extends Callback> extends SensesInterface<N,C> {
    /**
     * Scaling and deploying return an optional list of ErrorConcept instead of declaring checked
     * exceptions.
     */
    public abstract Optional<List<ErrorConcept>> scaleApp(String id, Integer instances);
    public abstract List<VersionedApp> getRunningApps();
    public abstract Optional<VersionedApp> getRunningApp(String appId);
    public abstract Optional<Result> restartApp(String appId);
    public abstract Optional<List<ErrorConcept>> deployApp(App app);
}
