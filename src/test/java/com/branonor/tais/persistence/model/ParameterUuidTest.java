/*
 * Checks how parameter uuids are built: a type prefix, then the parent's uuid, then the lowercased
 * name, joined by hyphens.
 */
package com.branonor.tais.persistence.model;

import com.branonor.tais.persistence.model.service.ServiceConfiguration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ParameterUuidTest {

    @Test
    public void parameterUuidIsTypePrefixParentAndName() {
        ServiceConfiguration configuration = new ServiceConfiguration("Kafka", "basic", "1.0.0");
        ServiceConfigurationParameter cpus = new ServiceConfigurationParameter("CPUs", "CPUs", "CPUs", "number",
                true, false, true, 1.0);
        cpus.setParent(configuration.getUuid());
        cpus.setInternalName("CPUS_INTERNAL");
        cpus.setDefaultValue(2.0);
        // With parent "sc-kafka-basic-1.0.0" and name "CPUs", the uuid is
        // "scp-sc-kafka-basic-1.0.0-cpus"; the internal name and default value do not enter it.
        assertEquals("scp-sc-kafka-basic-1.0.0-cpus", cpus.getUuid());

        ServiceDeploymentParameter serviceId = new ServiceDeploymentParameter("serviceId", "/kafka");
        serviceId.setParent(new ServiceDeployment("/kafka").getUuid());
        // The leading slash of "/kafka" turns into a hyphen, which gives the double hyphen in
        // "sd--kafka".
        assertEquals("sdp-sd--kafka-serviceid", serviceId.getUuid());
    }
}
