/*
 * Holds top-level cluster settings bound from JSON, skipping unknown keys, and flattens them into
 * GlobalParameter entries. createGlobalParameters adds its own values under the empty path and
 * delegates to the security descriptor. That descriptor reflectively emits its fields and its
 * nested LDAP and Kerberos descriptors, and reads the internal domain back from this object.
 */
package com.branonor.tais.controller.model.eos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branonor.tais.persistence.model.GlobalParameter;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EosDescriptor {


    protected NodeDescriptor[] nodes;

    protected SecurityDescriptor security;

    protected String internalDomain;

    protected String consulDatacenter;
    protected String proxyAccessPointURL;


    public NodeDescriptor[] getNodes() {
        return nodes;
    }

    public void setNodes(NodeDescriptor[] nodes) {
        this.nodes = nodes;
    }

    public SecurityDescriptor getSecurity() {
        return security;
    }

    public void setSecurity(SecurityDescriptor security) {
        this.security = security;
    }

    public String getInternalDomain() {
        return internalDomain;
    }

    public void setInternalDomain(String internalDomain) {
        this.internalDomain = internalDomain;
    }

    /**
     * The root path is empty, so root-level entries carry an empty path.
     */
    public String getPath() {
        return "";
    }

    public String getProxyAccessPointURL() {
        return proxyAccessPointURL;
    }

    public void setProxyAccessPointURL(String proxyAccessPointURL) {
        this.proxyAccessPointURL = proxyAccessPointURL;
    }

    public String getConsulDatacenter() {
        return consulDatacenter;
    }

    public void setConsulDatacenter(String consulDatacenter) {
        this.consulDatacenter = consulDatacenter;
    }

    public List<GlobalParameter> createGlobalParameters() throws IllegalArgumentException, IllegalAccessException{
        // Entries appear in this order: internal domain, datacenter, all security entries, then
        // fixed and derived values. Derived values concatenate fields directly. For internalDomain
        // "int.local", vaultHost is "vault.service.int.local", and a null field shows up as the
        // text "null". A null security throws NullPointerException.
        List<GlobalParameter> globalParameters = new ArrayList<>();
        globalParameters.add(new GlobalParameter(getPath(),"internalDomain", internalDomain));
        globalParameters.add(new GlobalParameter(getPath(),"consulDatacenter", consulDatacenter));
        globalParameters.addAll(security.createGlobalParameters(this));
        globalParameters.add(new GlobalParameter(getPath(),"zookeeperMasterAddress", "master.mesos:2181"));
        globalParameters.add(new GlobalParameter(getPath(),"vaultHost", "vault.service."+internalDomain));
        globalParameters.add(new GlobalParameter(getPath(),"vaultPort", 8200));
        // This entry goes under "/sso" rather than the root path.
        globalParameters.add(new GlobalParameter("/sso","ssoPrincipal", "gosec-sso"));

        globalParameters.add(new GlobalParameter(getPath(),"marathonUri", proxyAccessPointURL+"/service/marathon"));
        return globalParameters;
    }
}
