/*
 * Brings the global parameters held in the rules-engine universe session in line with those
 * fetched from the central source. It also adds two parameters built from the fetched network
 * list. The service first checks that a session and at least one release id exist. CentralSense
 * then compares the loaded and remote parameters to produce update, insert and remove lists.
 * KnowledgeRepository applies these in that order, and only the updated and inserted concepts are
 * returned.
 */
package com.branonor.tais.service;

import com.branonor.tais.cns.exceptions.RestExchangeException;
import com.branonor.tais.config.KnowledgeConfig;
import com.branonor.tais.persistence.model.Concept;
import com.branonor.tais.persistence.model.ConceptState;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.service.networking.CalicoConfigurationModel;
import com.branonor.tais.repository.KnowledgeRepository;
import com.branonor.tais.senses.service.CentralSense;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CentralConfService {
    private static final Logger log = LoggerFactory.getLogger(CentralConfService.class);
    @Autowired
    private CentralSense central;

    @Autowired
    private KnowledgeRepository knowledge;

    @Autowired
    private KnowledgeConfig knowledgeConfig;

    @Autowired
    private KnowledgeService knowledgeService;

    public List<Concept> refreshCentralConfiguration() throws RestExchangeException {
        Optional<KieSession> universeSession = knowledgeConfig.universeSession();

        // With no session or no release id, a one-element list holding an error concept is
        // returned instead of throwing, so callers always receive a list.
        if(!universeSession.isPresent() ||  knowledgeService.getCurrentReleaseIds().size() < 1) {
            return Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR, "Knowledge base has not been initialized"));
        }

        List<Concept> processed = new ArrayList<>();

        List<GlobalParameter> loadedParameters = knowledge.findAllGlobalParameters(universeSession.get());
        List<GlobalParameter> parametersInCC = central.fetchGlobalParameters();
        // A missing remote list is treated as empty, so the three comparison calls below always
        // get a list.
        if(parametersInCC == null){
            parametersInCC = new ArrayList<>();
        }

        List<CalicoConfigurationModel> calicoNets = central.fetchNetworkList();
        GlobalParameter calicoNetworks = toGlobalParameterNetworkList(calicoNets);
        GlobalParameter calicoIpPools = toGlobalParameterNetworkIpPoolsList(calicoNets);

        // Only the network-name parameter is looked up, and the ip-pool parameter follows the same
        // branch. Both are therefore always inserted together or updated together.
        boolean hasCalicoInMemory =  loadedParameters.stream().filter( param -> param.getName().equals(calicoNetworks.getName())).findAny().isPresent();

        // All three lists come from the same loaded and remote snapshots, taken before the network
        // parameters are appended. Adding to toUpdate and toInsert below requires the returned
        // lists to be mutable.
        List<GlobalParameter> toUpdate = central.fetchGlobalParametersToUpdate(loadedParameters, parametersInCC);
        List<GlobalParameter> toInsert = central.fetchGlobalParametersToInsert(loadedParameters, parametersInCC);
        List<GlobalParameter> toRemove = central.fetchGlobalParametersToRemove(loadedParameters, parametersInCC, getExceptionList());

        if(!hasCalicoInMemory){
            toInsert.add(calicoNetworks);
            toInsert.add(calicoIpPools);
        } else {
            toUpdate.add(calicoNetworks);
            toUpdate.add(calicoIpPools);
        }

        if(!toUpdate.isEmpty())
            processed.addAll(knowledge.update(universeSession.get(), toUpdate));

        if(!toInsert.isEmpty())
            processed.addAll(knowledge.memorize(universeSession.get(), toInsert));

        if(!toRemove.isEmpty())
            knowledge.forget(universeSession.get(), toRemove.stream().map(Concept::getUuid).collect(Collectors.toList()));

        return processed;
    }

    private GlobalParameter toGlobalParameterNetworkIpPoolsList(List<CalicoConfigurationModel> calicoNet) {
        GlobalParameter networkNamesGlobalParam = new GlobalParameter();

        networkNamesGlobalParam.setState(ConceptState.LEARNED);
        networkNamesGlobalParam.setType("map");
        // A null network list yields an empty map. Collectors.toMap throws on duplicate network
        // names or a null ip pool. For example, networks a and b map to their own pools as
        // {a=pool-a, b=pool-b}.
        Map<String, String> map = calicoNet == null ?
                new HashMap<>() :
                calicoNet.stream().collect(Collectors.toMap( CalicoConfigurationModel::getNetworkName, item -> item.getIpPool()));
        networkNamesGlobalParam.setValue(map);
        networkNamesGlobalParam.setName("globals.network.ipPool");

        return networkNamesGlobalParam;
    }

    /**
     * These names are passed to the removal lookup. They include both parameter names this class
     * builds from the network list.
     */
    private List<String> getExceptionList(){
        return Arrays.asList(new String[] {"globals.network", "globals.network.ipPool", "globals.vault.roles"});
    }

    private GlobalParameter toGlobalParameterNetworkList(List<CalicoConfigurationModel> calicoNet) {
        GlobalParameter networkNamesGlobalParam = new GlobalParameter();

        networkNamesGlobalParam.setState(ConceptState.LEARNED);
        networkNamesGlobalParam.setType("string");
        // Network names become the allowed enum values of a string-typed parameter, in fetch
        // order. Unlike the ip-pool builder, this one needs a non-null list.
        networkNamesGlobalParam.setEnumValues(calicoNet.stream().map(calico -> calico.getNetworkName()).collect(Collectors.toList()).toArray(new String[calicoNet.size()]));
        networkNamesGlobalParam.setName("globals.network");
        return networkNamesGlobalParam;
    }
}
