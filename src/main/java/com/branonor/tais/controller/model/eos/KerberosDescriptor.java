/*
 * Binds Kerberos connection settings from JSON. It keeps the base reflective
 * createGlobalParameters, so each of its five declared fields becomes one GlobalParameter under
 * "/security/kerberos". Ports absent from the JSON stay 0.
 */
package com.branonor.tais.controller.model.eos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KerberosDescriptor extends ObjectDescriptor{


    public String getPath(){
        return "/security/kerberos";
    }

    /**
     * Each declared field here is emitted as a parameter by the base class, so adding a field adds
     * a parameter.
     */
    public String realm;
    public int kdcPort;
    public int kadminPort;
    public String kadminHost;
    public String kdcHost;

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public int getKdcPort() {
        return kdcPort;
    }

    public void setKdcPort(int kdcPort) {
        this.kdcPort = kdcPort;
    }

    public int getKadminPort() {
        return kadminPort;
    }

    public void setKadminPort(int kadminPort) {
        this.kadminPort = kadminPort;
    }

    public String getKadminHost() {
        return kadminHost;
    }

    public void setKadminHost(String kadminHost) {
        this.kadminHost = kadminHost;
    }

    public String getKdcHost() {
        return kdcHost;
    }

    public void setKdcHost(String kdcHost) {
        this.kdcHost = kdcHost;
    }
}
