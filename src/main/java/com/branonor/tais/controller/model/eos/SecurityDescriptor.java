/*
 * Binds security settings from JSON and flattens them into GlobalParameter entries. The base
 * reflective pass emits gosecSSOURLExternal and securizeMesos under "/security", then expands the
 * ldap and kerberos descriptors into their own entries. The override adds gosec entries built from
 * the root descriptor's internal domain, and SSO endpoints built from the external SSO URL.
 */
package com.branonor.tais.controller.model.eos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branonor.tais.persistence.model.GlobalParameter;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SecurityDescriptor extends ObjectDescriptor {

    public String getPath(){
        return "/security";
    }

    public String gosecSSOURLExternal;
    public boolean securizeMesos;

    /**
     * The base class expands these only when they are set. A null ldap or kerberos is emitted as a
     * single entry with a null value under its field name.
     */
    public LdapDescriptor ldap;

    public KerberosDescriptor kerberos;


    @Override
    public List<GlobalParameter> createGlobalParameters(EosDescriptor descriptor) throws IllegalArgumentException, IllegalAccessException {
        // The root descriptor is passed in because the gosec host lists depend on its internal
        // domain. For "int.local", gosecAclZookeeper is
        // "gosec1.node.int.local:2181,gosec2.node.int.local:2181,gosec3.node.int.local:2181".
        // gosecAuditKafka lists the same three hosts with port 9092.
        List<GlobalParameter> globalParameters = super.createGlobalParameters(descriptor);
         globalParameters.add(new GlobalParameter("/security/gosec","gosecAclZookeeper",
                 "gosec1.node." + descriptor.getInternalDomain()+":2181,gosec2.node." + descriptor.getInternalDomain()+
                         ":2181,gosec3.node." + descriptor.getInternalDomain()+":2181"));

        globalParameters.add(new GlobalParameter("/security/gosec","gosecAuditKafka",
                "gosec1.node." + descriptor.getInternalDomain()+":9092,gosec2.node." + descriptor.getInternalDomain()+
                        ":9092,gosec3.node." + descriptor.getInternalDomain()+":9092"));
        globalParameters.add(new GlobalParameter("/security/gosec","gosecManagementPrincipal", "gosec-management"));


        globalParameters.add(new GlobalParameter("/security/gosec","defaultAuditTopic", "audit"));
        globalParameters.add(new GlobalParameter("/security/gosec","defaultGosecPluginVersion", "0.14.0",false));


        // Each SSO endpoint appends a fixed path to gosecSSOURLExternal. For a base B, ssoUri is
        // B/sso and logout is B/sso/logout. A null base yields strings that start with "null".
        globalParameters.add(new GlobalParameter("/security/sso","ssoUri", gosecSSOURLExternal+"/sso"));
        globalParameters.add(new GlobalParameter("/security/sso","ssoRedirectURi", gosecSSOURLExternal+"/acs/api/v1/auth/login"));
        globalParameters.add(new GlobalParameter("/security/sso","urlAuthorize", gosecSSOURLExternal+"/sso/oauth2.0/authorize"));
        globalParameters.add(new GlobalParameter("/security/sso","accessToken", gosecSSOURLExternal+"/sso/oauth2.0/accessToken"));
        globalParameters.add(new GlobalParameter("/security/sso","logout", gosecSSOURLExternal+"/sso/logout"));
        globalParameters.add(new GlobalParameter("/security/sso","profile", gosecSSOURLExternal+"/sso/oauth2.0/profile"));

        return globalParameters;
    }

    public String getGosecSSOURLExternal() {
        return gosecSSOURLExternal;
    }

    public void setGosecSSOURLExternal(String gosecSSOURLExternal) {
        this.gosecSSOURLExternal = gosecSSOURLExternal;
    }

    public boolean isSecurizeMesos() {
        return securizeMesos;
    }

    public void setSecurizeMesos(boolean securizeMesos) {
        this.securizeMesos = securizeMesos;
    }

    public LdapDescriptor getLdap() {
        return ldap;
    }

    public void setLdap(LdapDescriptor ldap) {
        this.ldap = ldap;
    }

    public KerberosDescriptor getKerberos() {
        return kerberos;
    }

    public void setKerberos(KerberosDescriptor kerberos) {
        this.kerberos = kerberos;
    }
}
