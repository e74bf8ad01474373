/*
 * Abstract sense for fetching global parameters and Calico network configurations. It also
 * declares three methods that each take a current and an updated parameter list, and the removal
 * variant additionally takes a list of keys. The subscription registry is inherited from
 * SensesInterface, with Void nerves and Callback<Void> callbacks.
 */
package com.branonor.tais.cns.interfaces;

import com.branonor.tais.cns.Callback;
import com.branonor.tais.cns.exceptions.RestExchangeException;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.service.networking.CalicoConfigurationModel;

import java.util.List;
import java.util.Optional;

public abstract class CentralSenseInterface extends SensesInterface<Void, Callback<Void>> {

    /**
     * The two fetch methods declare RestExchangeException, so callers must handle a failed
     * exchange; the list-comparison methods and fetchNetworkList declare no checked exception.
     */
    public abstract List<GlobalParameter> fetchGlobalParameters() throws RestExchangeException;

    public abstract List<GlobalParameter> fetchGlobalParametersToUpdate(List<GlobalParameter> data,
                                                                        List<GlobalParameter> updatedData);

    public abstract List<GlobalParameter> fetchGlobalParametersToInsert(List<GlobalParameter> data,
                                                                        List<GlobalParameter> updatedData);

    public abstract List<GlobalParameter> fetchGlobalParametersToRemove(List<GlobalParameter> data,
                                                                        List<GlobalParameter> updatedData,
                                                                        List<String> keys);

    public abstract List<CalicoConfigurationModel> fetchNetworkList();

    public abstract Optional<GlobalParameter> fetchGlobalParameter(String key) throws RestExchangeException;



}
