/*
 * Abstract sense, generic in nerve and callback types, that finds deployed services either with a
 * filter object or by a single Marathon app id together with a list of fields to return.
 */
package com.branonor.tais.cns.interfaces;

import com.branonor.tais.cns.Callback;
import com.branonor.tais.persistence.model.marathon.DeployedService;
import com.branonor.tais.persistence.model.marathon.DeployedServicesFilter;

import java.util.List;
import java.util.Optional;

public abstract class MarathonServicesSenseInterface<N, C extends Callback> extends SensesInterface<N, C> {

    public abstract List<DeployedService> findDeployedApps(DeployedServicesFilter filter);

    public abstract Optional<DeployedService> findDeployedApp(String marathonAppId, List<String> fieldsToReturn);
}
