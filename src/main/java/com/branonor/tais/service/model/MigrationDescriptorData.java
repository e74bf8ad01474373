/*
 * Mutable holder of a UniverseServiceModel and four parameter lists: new, removed and updated
 * configuration parameters, and removed deployment parameters. Each list getter creates an empty
 * ArrayList on first call when its field is null, so the getters never return null and callers can
 * add to the returned list directly. newParams and updatedParams have no setters and are filled
 * only through their getters.
 */
package com.branonor.tais.service.model;

import com.branonor.tais.controller.model.UniverseServiceModel;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;
import com.branonor.tais.persistence.model.ServiceDeploymentParameter;

import java.util.ArrayList;
import java.util.List;

public class MigrationDescriptorData {

  /**
   * Package-private fields; reading them directly skips the lazy creation and can yield null.
   */
  UniverseServiceModel newserviceModel;
  List<ServiceConfigurationParameter> newParams;
  List<ServiceConfigurationParameter> removedParams;
  List<MigrationParameterInfo> updatedParams;
  List<ServiceDeploymentParameter> removedDeploymentParameters;

  public UniverseServiceModel getNewserviceModel() {
    return newserviceModel;
  }

  public void setNewserviceModel(UniverseServiceModel newserviceModel) {
    this.newserviceModel = newserviceModel;
  }

  public List<ServiceDeploymentParameter> getRemovedDeploymentParameters() {
    // Also covers a null passed to the setter, which is replaced here by a fresh empty list.
    if (removedDeploymentParameters == null) {
      removedDeploymentParameters = new ArrayList<>();
    }
    return removedDeploymentParameters;
  }

  public void setRemovedDeploymentParameters(List<ServiceDeploymentParameter> removedDeploymentParameters) {
    this.removedDeploymentParameters = removedDeploymentParameters;
  }

  public List<ServiceConfigurationParameter> getNewParams() {
    if (newParams == null) {
      newParams = new ArrayList<>();
    }
    return newParams;
  }

  public List<ServiceConfigurationParameter> getRemovedParams() {
    if (removedParams == null) {
      removedParams = new ArrayList<>();
    }
    return removedParams;
  }

  /**
   * Stores the given list itself, so later changes through getRemovedParams alter the caller's
   * list.
   */
  public void setRemovedParams(List<ServiceConfigurationParameter> removedParams) {
    this.removedParams = removedParams;
  }

  public List<MigrationParameterInfo> getUpdatedParams() {
    if (updatedParams == null) {
      updatedParams = new ArrayList<>();
    }
    return updatedParams;
  }

}
