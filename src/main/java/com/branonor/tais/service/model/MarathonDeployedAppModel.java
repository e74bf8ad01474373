/*
 * Serializable holder that pairs a deployed app's JSON as an ObjectNode with its service name,
 * model, version, universe service model and DeployedService record. The fields are
 * package-private, so classes in this package can read and write them without the accessors.
 * equals, hashCode and toString use five of the six fields and leave out version.
 */
package com.branonor.tais.service.model;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.persistence.model.marathon.DeployedService;

import java.io.Serializable;
import java.util.Objects;

public class MarathonDeployedAppModel implements Serializable {

    /**
     * Package-private like the other fields, so it can be changed directly from this package as
     * well as through setDeployedApp.
     */
    ObjectNode deployedApp;

    String service;

    String model;

    String version;

    UniverseServiceModel universeModel;

    DeployedService marathonApp;


    /**
     * Leaves every field null; the setters fill them in.
     */
    public MarathonDeployedAppModel() {
    }

    public MarathonDeployedAppModel(ObjectNode deployedApp, String service, String model, String version, UniverseServiceModel universeModel, DeployedService marathonApp) {
        this.deployedApp = deployedApp;
        this.service = service;
        this.model = model;
        this.version = version;
        this.universeModel = universeModel;
        this.marathonApp = marathonApp;
    }

    /**
     * Sets only marathonApp; the other five fields stay null, and the four of them that equals
     * compares take part as nulls.
     */
    public MarathonDeployedAppModel(DeployedService marathonApp) {
        this.marathonApp = marathonApp;
    }

    public ObjectNode getDeployedApp() {
        return deployedApp;
    }

    public void setDeployedApp(ObjectNode deployedApp) {
        this.deployedApp = deployedApp;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getModel() {
        return model;
    }
    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public UniverseServiceModel getUniverseModel() {
        return universeModel;
    }

    public void setUniverseModel(UniverseServiceModel universeModel) {
        this.universeModel = universeModel;
    }

    public DeployedService getMarathonApp() {
        return marathonApp;
    }

    public void setMarathonApp(DeployedService marathonApp) {
        this.marathonApp = marathonApp;
    }

    /**
     * version is not compared, so two instances that differ only in version are equal; hashCode
     * uses the same five fields, and both must change together to keep hashed collections
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MarathonDeployedAppModel that = (MarathonDeployedAppModel) o;
        return Objects.equals(deployedApp, that.deployedApp) &&
                Objects.equals(service, that.service) &&
                Objects.equals(model, that.model) &&
                Objects.equals(universeModel, that.universeModel) &&
                Objects.equals(marathonApp, that.marathonApp);
    }

    @Override
    public int hashCode() {

        return Objects.hash(deployedApp, service, model, universeModel, marathonApp);
    }

    @Override
    public String toString() {
        return "MarathonDeployedAppModel{" +
                "deployedApp=" + deployedApp +
                ", service='" + service + '\'' +
                ", model='" + model + '\'' +
                ", universeModel=" + universeModel +
                ", marathonApp=" + marathonApp +
                '}';
    }
}
