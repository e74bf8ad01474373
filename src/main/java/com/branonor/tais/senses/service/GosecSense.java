/*
 * Spring service that registers and removes applications in the SSO registry, through
 * `SSORegistryService`, and in Gosec Services DaaS, through `GosecService`. It also checks whether
 * an HTTP module is registered in Dyplon. Most failures come back as an `ErrorConcept`. The
 * unregister methods return null to mean success or nothing to do. SSO listing and registration
 * errors are instead raised as exceptions to the caller.
 */
package com.branonor.tais.senses.service;

import com.branonor.tais.cns.exceptions.RestExchangeException;
import com.branonor.tais.cns.interfaces.GosecSenseInterface;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.dyplonhttp.DyplonHttpAPIModel;
import com.branonor.tais.persistence.model.service.gosec.GosecRegistrationRequest;
import com.branonor.tais.persistence.model.service.sso.SSOModel;
import com.branonor.tais.senses.GosecConfiguration;
import com.branonor.tais.senses.model.GoSecServiceModel;

import io.vavr.control.Option;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;

@Service
public class GosecSense extends GosecSenseInterface{

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private SSORegistryService ssoService;

    @Autowired
    private GosecService registryService;

    @Autowired
    private GosecConfiguration configuration;

    /**
     * Registers the service in gosecSSO
     */
    public Optional<SSOModel> registerServiceInSSO(SSOModel ssoModel) throws Exception {
        // A null model skips the SSO call and yields an empty Optional. Otherwise the Optional
        // wraps whatever the registry returned.
        Optional<SSOModel> ssoModelInGosec = Optional.empty();
        if (ssoModel != null) {
            return Optional.of(registerService(ssoModel));
        }
        return ssoModelInGosec;
    }

    /**
     * Removes the service from gosecSSO if existing
     */
    public ErrorConcept unregisterServiceInSSO(String ssoName) throws RestExchangeException {
        // A null or blank name returns null without contacting SSO. The registry lookup sits
        // outside the try, so its `RestExchangeException` reaches the caller instead of becoming
        // an `ErrorConcept`.
        if (StringUtils.hasText(ssoName)) {
            Optional<SSOModel> ssoModelInGosec = getServicesRegistry().stream()
                    .filter(r -> r.getName().equals(ssoName))
                    .findFirst();
            if (ssoModelInGosec.isPresent()) {
                logger.info(ssoName + " is registered in SSO");
                try {
                    logger.info("lets unregister " + ssoName +
                            " with clientId " + ssoModelInGosec.get().getClientId());
                    // The Optional itself is handed to `unregister`. Only the first service whose
                    // name matches exactly is removed. A false result becomes a general error.
                    if (ssoService.unregister(ssoModelInGosec)) {
                        logger.info("Unregistered service in sso successfully with id {}", ssoName);
                    } else {
                        return new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Error unregistering " + ssoName);
                    }
                } catch (Exception e) {
                    // Any exception thrown during unregistration is reported as an error that
                    // carries the exception's message.
                    return new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Error unregistering " + ssoName + " from sso " + e.getMessage());
                }
            } else {
                // A name that is not in the registry is reported as an error, not treated as
                // already removed.
                return new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Error unregistering " + ssoName + ".Service name not found in SSO");
            }
        }
        return null;
    }

    /** If Http module is registered in Dyplon, then ok */
    public boolean isRegisteredInDyplon(DyplonHttpAPIModel model) {
        // `GosecService` already catches its own failures. This extra catch also turns any other
        // exception into false, so "not registered" and "check failed" look the same to callers.
        try {
            return registryService.isServiceReigisteredInDyplon(model);
        } catch (Exception e) {
            logger.error("Error checking app in dyplonHTTP, message: {}", e.getMessage());
            logger.debug("Error checking app in dyplonHTTP", e);
        }
        return false;
    }

    /** Register the service in Gosec Service DAAS */
    public Optional<ErrorConcept> registerServiceInGosec(GosecRegistrationRequest request) {
        // An empty Optional means success. That includes a 409 Conflict from DaaS, which
        // `GosecService` does not report as an error.
        return registryService.registerServiceInDaas(request);
    }

    /** This method executes a Delete Service in Gosec Service DAAS
     * in order to remove a registered http app from tenant */
    public ErrorConcept unregisterServiceInTenant(String instanceName){
        // `getService` returns none both for a 404 and for any other failure, so every lookup
        // problem is reported here as "not found".
        Option<GoSecServiceModel> goSecServiceModel = registryService.getService(instanceName);
        if(goSecServiceModel.isDefined()){
            if(!registryService.deleteService(goSecServiceModel.get())){
                return new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Error unregistering " + instanceName + " from Gosec Services");
            }
        }else{
            return new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Error getting " + instanceName + ". Service name not found in Gosec Services");
        }
        return null;
    }

    /** Get class configuration */
    public GosecConfiguration getConfiguration() {
        return configuration;
    }

    /** Get the actual list of registered services in SSO */
    private List<SSOModel> getServicesRegistry() throws RestExchangeException {
        // An `HttpClientErrorException` (a 4xx response) is rethrown as `RestExchangeException`
        // carrying the status code. Any other exception propagates unchanged.
        try {
            return ssoService.listRegisteredServices();
        } catch (HttpClientErrorException e) {
            throw new RestExchangeException("SSO Service registry returned <" + e.getStatusCode() + ">");
        } catch (Exception e){
            throw e;
        }
    }

    /** Register a new REST service in SSO */
    private SSOModel registerService(SSOModel ssoModel) throws Exception {
        // Null input returns null without calling SSO. The returned model's id is logged at debug
        // level.
        if (ssoModel != null) {
            try {
                SSOModel out =  ssoService.register(ssoModel);
                logger.debug("Modify service {} in sso succesfully with id {}",ssoModel.getName(), out.getId());
                return out;
            } catch (HttpClientErrorException e) {
                throw new RestExchangeException("SSO Service registry returned <" + e.getStatusCode() + ">");
            } catch (Exception e) {
                throw e;
            }
        }
        return null;
    }

}
