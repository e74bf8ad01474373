/*
 * Abstract sense for registering and unregistering services with SSO, Gosec and a tenant, and for
 * checking registration in Dyplon. It reuses the Void-keyed subscription registry of
 * SensesInterface.
 */
package com.branonor.tais.cns.interfaces;

import com.branonor.tais.cns.Callback;
import com.branonor.tais.cns.exceptions.RestExchangeException;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.dyplonhttp.DyplonHttpAPIModel;
import com.branonor.tais.persistence.model.service.gosec.GosecRegistrationRequest;
import com.branonor.tais.persistence.model.service.sso.SSOModel;

import java.util.Optional;

public abstract class GosecSenseInterface extends SensesInterface<Void, Callback<Void>> {

    /**
     * SSO registration and the Dyplon check declare a broad Exception, and both unregister methods
     * declare RestExchangeException. The Gosec registration reports through an optional
     * ErrorConcept rather than throwing.
     */
    public abstract Optional<SSOModel> registerServiceInSSO(SSOModel ssoModel) throws Exception;

    public abstract ErrorConcept unregisterServiceInSSO(String ssoName) throws RestExchangeException;

    public abstract boolean isRegisteredInDyplon(DyplonHttpAPIModel dyplonModel) throws Exception;

    public abstract Optional<ErrorConcept> registerServiceInGosec(GosecRegistrationRequest gosecRegistrationRequest);

    public abstract ErrorConcept unregisterServiceInTenant(String instanceName) throws RestExchangeException;

}
