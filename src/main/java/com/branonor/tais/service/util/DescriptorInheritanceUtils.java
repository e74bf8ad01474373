/*
 * Validates a descriptor's parent chain by following parent identifiers through the knowledge
 * repository one level at a time. Each identifier is recorded in a set, so the walk stops at the
 * first repeat or at the input descriptor's own identifier, at an identifier with an empty service
 * name, model or version, or at a parent the repository cannot find. Each failure returns a
 * DESCRIPTOR_ERROR concept, and reaching a configuration without a parent returns empty.
 */
package com.branonor.tais.service.util;

import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.DescriptorIdentifier;
import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import com.branonor.tais.repository.KnowledgeRepository;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Check the inheritance for descriptors.
 *
 */
@Component
public class DescriptorInheritanceUtils {

    @Autowired
    KnowledgeRepository knowledgeRepository;

    /**
     * Search for errors in the descriptor inheritance.
     *
     * @param universeSession the universe session.
     * @param descriptor the descriptor.
     *
     * @return the optional error.
     */
    public Optional<ErrorConcept> check(
            KieSession universeSession,
            UniverseServiceModel descriptor) {

        Assert.notNull(universeSession, "'universeSession' must not be null");
        Assert.notNull(descriptor, "'descriptor' must not be null");

        Set<DescriptorIdentifier> descriptorIdentifiers = new HashSet<>();

        DescriptorIdentifier inputDescriptorIdentifier = new DescriptorIdentifier(
                descriptor.getServiceName(), descriptor.getModel(), descriptor.getVersion());

        // A descriptor without a parent starts the walk at null, so the loop is skipped and no
        // error is returned.
        DescriptorIdentifier descriptorIdentifier = Optional.ofNullable(descriptor.getParent())
                .map(p -> new DescriptorIdentifier(p.getServiceName(), p.getModel(), p.getVersion()))
                .orElseGet(() -> null);
        while(descriptorIdentifier != null) {
            // Example: A's parent is B and B's parent is A. The first pass checks B, records it
            // and loads it; the next identifier is A, which equals the input, so the cycle error
            // is returned. Set membership relies on DescriptorIdentifier's equals and hashCode.
            if(descriptorIdentifiers.contains(descriptorIdentifier)
                    || inputDescriptorIdentifier.equals(descriptorIdentifier)) {
                return Optional.of(new ErrorConcept(ErrorConcept.DESCRIPTOR_ERROR,
                        "There is a ciclyc dependency in the descriptor hierarchy"));
            }
            if(StringUtils.isEmpty(descriptorIdentifier.getServiceName())
                    || StringUtils.isEmpty(descriptorIdentifier.getModel())
                    || StringUtils.isEmpty(descriptorIdentifier.getVersion())) {
                return Optional.of(new ErrorConcept(ErrorConcept.DESCRIPTOR_ERROR,
                        "A descriptor parent inside the hierarchy is invalid"));
            }

            descriptorIdentifiers.add(descriptorIdentifier);
            // The lookup runs inside the given session with all three identifier parts, which the
            // check above has already required to be non-empty.
            Optional<ServiceConfiguration> serviceConfigurationOp = knowledgeRepository
                    .findServiceConfigurationByNameAndModel(universeSession,
                            descriptorIdentifier.getServiceName(), descriptorIdentifier.getModel(),
                            descriptorIdentifier.getVersion());
            if(!serviceConfigurationOp.isPresent()) {
                return Optional.of(new ErrorConcept(ErrorConcept.DESCRIPTOR_ERROR,
                        "A descriptor parent not exists inside the descriptor hierarchy"));
            }
            // Reasign descriptor Identifier
            descriptorIdentifier = Optional.ofNullable(serviceConfigurationOp.get().getParentConfiguration())
                    .map(p -> new DescriptorIdentifier(p.getServiceName(), p.getModel(), p.getVersion()))
                    .orElseGet(() -> null);
        }

        return Optional.empty();
    }
}
