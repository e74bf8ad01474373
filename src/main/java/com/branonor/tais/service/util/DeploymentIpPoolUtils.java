/*
 * Adds a "networkIpPool" deployment parameter by looking up the deployment's chosen network in the
 * "globals.network.ipPool" global map. setUpIpPool stops when the NETWORK_NAME configuration
 * parameter or its deployment value is missing, and adds nothing when the global is absent.
 */
package com.branonor.tais.service.util;

import com.branonor.tais.persistence.model.GlobalParameter;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.ServiceDeployment;
import com.branonor.tais.persistence.model.ServiceDeploymentParameter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentIpPoolUtils {

    private static final Logger logger = LoggerFactory.getLogger(DeploymentIpPoolUtils.class);

    public static String getValueFromMap(Object o, Object key)
    {
        // The value is cast to a map of strings and the key is compared by toString; a missing key
        // returns "" rather than null.
        Map<String,String> map=(Map<String,String>)o;
        return map.containsKey(key.toString())?map.get(key.toString()):"";
    }


    public static void setUpIpPool(ServiceDeployment deployment){
        logger.debug("Setting Ip Pool");
        GlobalParameter global = deployment.getGlobalParameterByName("globals.network.ipPool");
        ServiceConfigurationParameter networkConf = deployment.getConfigurationParameterByInternalName("NETWORK_NAME");
        deployment.getConfigurationParameterByInternalName("networkIpPool");
        if(networkConf==null){
            return;
        }
        ServiceDeploymentParameter networkDep = deployment.getDeploymentParameterByName(networkConf.getName());
        if(networkDep==null){
            return;
        }
        if(global!=null && networkDep != null){
            String valueIpPool = DeploymentIpPoolUtils.getValueFromMap(global.getValue(), networkDep.getValue());
            // Example: a global map {"net-a": "pool-1"} and a deployment value "net-a" give
            // networkIpPool = "pool-1", while an unlisted network gives "". The parameter is
            // parented to the deployment's uuid and appended without removing any existing entry.
            ServiceDeploymentParameter deploymentParameterIpPool = new ServiceDeploymentParameter("networkIpPool", valueIpPool);
            deploymentParameterIpPool.setParent(deployment.getUuid());
            deployment.getDeploymentParameters().add(deploymentParameterIpPool);
            logger.debug("Setting Ip Pool with value: " + valueIpPool);
        }
    }
}
