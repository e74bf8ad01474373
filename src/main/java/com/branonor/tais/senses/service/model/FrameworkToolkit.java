/*
 * Holds everything needed to uninstall one framework: its Mesos identity (role, principal, id and
 * name), the Marathon endpoint and app id, and ready clients for Mesos, for Marathon and for each
 * Exhibitor endpoint. ShivaService fills it through the all-arguments constructor, and
 * uninstallFramework reads it back through the getters. The setters and no-argument constructor
 * allow building it field by field instead.
 */
package com.branonor.tais.senses.service.model;

import com.branonor.mesos.api.ExhibitorApi;
import com.branonor.mesos.api.MarathonApi;
import com.branonor.mesos.api.MesosApi;

import java.util.List;

public class FrameworkToolkit {
    String role;
    String principal;
    String frameworkId;
    String frameworkName;

    String marathonEndpoint;
    /**
     * ShivaService stores here the instance name the framework was looked up by;
     * uninstallFramework destroys the Marathon app under this id and polls for its deletion.
     */
    String marathonAppId;

    MesosApi mesosApi;
    MarathonApi marathonApi;
    List<ExhibitorApi> exhibitorApis;

    /**
     * Six of the nine parameters are Strings, so a swapped argument still compiles. marathonAppId
     * comes sixth, after the endpoint and before the clients.
     */
    public FrameworkToolkit(String role, String principal, String frameworkId, String frameworkName,
                            String marathonEndpoint, String marathonAppId,  MesosApi mesosApi,
                            MarathonApi marathonApi,
                            List<ExhibitorApi> exhibitorApis) {
        this.role = role;
        this.principal = principal;
        this.frameworkId = frameworkId;
        this.frameworkName = frameworkName;
        this.marathonEndpoint = marathonEndpoint;
        this.marathonAppId = marathonAppId;
        this.mesosApi = mesosApi;
        this.marathonApi = marathonApi;
        this.exhibitorApis = exhibitorApis;
    }

    /**
     * Leaves every field null, so the name, clients and Exhibitor list must be set before the
     * toolkit reaches uninstallFramework.
     */
    public FrameworkToolkit() {
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getFrameworkId() {
        return frameworkId;
    }

    public void setFrameworkId(String frameworkId) {
        this.frameworkId = frameworkId;
    }

    public MesosApi getMesosApi() {
        return mesosApi;
    }

    public void setMesosApi(MesosApi mesosApi) {
        this.mesosApi = mesosApi;
    }

    public MarathonApi getMarathonApi() {
        return marathonApi;
    }

    public void setMarathonApi(MarathonApi marathonApi) {
        this.marathonApi = marathonApi;
    }

    public String getMarathonEndpoint() {
        return marathonEndpoint;
    }

    public void setMarathonEndpoint(String marathonEndpoint) {
        this.marathonEndpoint = marathonEndpoint;
    }

    public List<ExhibitorApi> getExhibitorApis() {
        return exhibitorApis;
    }

    public void setExhibitorApis(List<ExhibitorApi> exhibitorApis) {
        this.exhibitorApis = exhibitorApis;
    }

    public String getFrameworkName() {
        return frameworkName;
    }

    public void setFrameworkName(String frameworkName) {
        this.frameworkName = frameworkName;
    }

    public String getMarathonAppId() {
        return marathonAppId;
    }

    public void setMarathonAppId(String marathonAppId) {
        this.marathonAppId = marathonAppId;
    }
}
