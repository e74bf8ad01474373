/*
 * Reads global parameters and network definitions from a remote service, and works out how a
 * locally loaded parameter list differs from the remote one. The RestTemplate is built once, right
 * after injection, and every fetch reuses it. fetchGlobalParameters is the only remote read for
 * parameters. The single-name lookup builds on it, while the update, insert and remove methods
 * work purely on lists the caller supplies, so callers can apply each kind of change separately.
 * Network fetching is independent and reports failures through logging instead of exceptions.
 */
package com.branonor.tais.senses.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.cns.exceptions.RestExchangeException;
import com.branonor.tais.cns.interfaces.CentralSenseInterface;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.Parameter;
import com.branonor.tais.persistence.model.service.networking.CalicoConfigurationModel;
import com.branonor.tais.security.exceptions.RestClientInitializationException;
import com.branonor.tais.senses.CentralSenseConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class CentralSense extends CentralSenseInterface {

    @Autowired
    private CentralSenseConfiguration config;

    private RestTemplate rest;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Runs once config has been injected, so the template exists before any fetch; a
     * RestClientInitializationException thrown here stops this bean from being created.
     */
    @PostConstruct
    private void initialize() throws RestClientInitializationException {

        this.rest = config.buildRestTemplate();

    }

    /**
     * Turns each returned Parameter into a GlobalParameter and drops duplicates with distinct(),
     * which relies on GlobalParameter's equals and hashCode.
     */
    public List<GlobalParameter> fetchGlobalParameters() throws RestExchangeException {

        try {

            ResponseEntity<Parameter[]> response = rest.exchange("/central/config",
                    HttpMethod.GET, null, Parameter[].class);

            // Any status other than 200, including other 2xx codes, becomes a
            // RestExchangeException carrying that status.
            if (!response.getStatusCode().equals(HttpStatus.OK)) {
                throw new RestExchangeException("Central config service returned <" + response.getStatusCode() + ">",
                        response.getStatusCode());
            }

            List<Parameter> parameters = Arrays.asList(response.getBody());

            return parameters.stream()
                    .map(param -> new GlobalParameter(param))
                    .distinct()
                    .collect(Collectors.toList());
        }

        catch (HttpClientErrorException e) {
            // Client errors raised by the template are rewrapped with their status, so callers see
            // the same exception type as for a non-200 response.
            throw new RestExchangeException("Central config service returned <" + e.getStatusCode() + ">",
                    e.getStatusCode());
        }

    }

    /**
     * Fetches the full remote list on every call and returns the first entry whose name matches
     * exactly, or an empty Optional if none does.
     */
    public Optional<GlobalParameter> fetchGlobalParameter(String name) throws RestExchangeException {

        return fetchGlobalParameters().stream()
                .filter(param -> param.getName().equals(name))
                .findFirst();

    }

    public List<GlobalParameter> fetchGlobalParametersToUpdate(List<GlobalParameter> loadedParameters,
                                                               List<GlobalParameter> globalParameters) {

        // A remote parameter is selected when a loaded parameter with the same name has a null or
        // different value. Example: loaded {a=1, b=null} and remote {a=2, b=3, c=4} give [a=2,
        // b=3]; c has no loaded match, so it is not included here.
        return globalParameters.stream()
                .filter(param -> loadedParameters.stream()
                        .filter(p ->p.getName().equals(param.getName()))
                        .anyMatch(p -> p.getValue() == null || !p.getValue().equals(param.getValue())))
                .collect(Collectors.toList());
    }

    public List<GlobalParameter> fetchGlobalParametersToInsert(List<GlobalParameter> loadedParameters,
                                                               List<GlobalParameter> globalParameters) {

        List<GlobalParameter> toInsert;

        if (!loadedParameters.isEmpty()) {

            // Keeps remote parameters whose name appears nowhere in the loaded list; loaded {a}
            // and remote {a, c} give [c].
            toInsert = globalParameters.stream()
                    .filter(param -> loadedParameters.stream()
                            .map(Parameter::getName)
                            .noneMatch(name -> name.equals(param.getName())))
                    .collect(Collectors.toList());

        } else {
            // With nothing loaded, every remote parameter is new, so the caller's own list
            // instance is returned rather than a copy.
            toInsert = globalParameters;
        }

        return toInsert;
    }

    public List<GlobalParameter> fetchGlobalParametersToRemove(List<GlobalParameter> loadedParameters,
                                                               List<GlobalParameter> globalParameters,
                                                               List<String> exceptionsParameters) {

        // If the loaded list is empty, this new empty list is returned and nothing is marked for
        // deletion.
        List<GlobalParameter> toDelete = new ArrayList<>();

        if (!loadedParameters.isEmpty()) {

            // Collecting the remote names into a set means each loaded entry needs one hash lookup
            // instead of a rescan of the remote list.
            Set<String> parameterNames = globalParameters.stream()
                    .map(Parameter::getName)
                    .collect(Collectors.toSet());

            // A loaded parameter is deleted only if it is missing remotely and its name is not in
            // exceptionsParameters. Example: loaded {a, x, keep}, remote {a} and exceptions [keep]
            // give [x].
            toDelete = loadedParameters.stream()
                    .filter(param -> !parameterNames.contains(param.getName()) &&
                            !exceptionsParameters.contains(param.getName()))
                    .collect(Collectors.toList());
        }

        return toDelete;
    }

    public List<CalicoConfigurationModel> fetchNetworkList()
    {
        ArrayList<CalicoConfigurationModel> networkLists = new ArrayList<>();
        try {
            ResponseEntity<String> response = rest.getForEntity("/network/all", String.class);

            // Only a 200 body is parsed; any other status leaves the list empty.
            if (response.getStatusCode().equals(HttpStatus.OK))
            {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode calicoResponse = mapper.readTree(response.getBody());
                // Each element of the top-level JSON node becomes one model built from its
                // networkName and ipPool fields. An element missing either field makes get return
                // null, and the resulting exception ends parsing while keeping the entries added
                // before it.
                calicoResponse.elements()
                        .forEachRemaining(p->networkLists.add(CalicoConfigurationModel.builder()
                                .networkName(p.get("networkName").asText())
                                .ipPool(p.get("ipPool").asText())
                                .build()));
            }
            else
            {
                logger.error("Error fetching Network list " + response.getStatusCode() + ">");
            }
        }
        catch (HttpClientErrorException e)
        {
            logger.error("Exception fetching Network list" + e.getStatusCode() + ">");
            // The stack trace goes only to debug level, so error-level logs carry just the status.
            logger.debug("Exception fetching Network list", e);
        }
        catch (Throwable e)
        {
            // Any other failure returns the networks collected so far
            logger.error("Exception fetching Network list, message: {}", e.getMessage());
            logger.debug("Exception fetching Network list", e);
        }
        return networkLists;
    }
}
