/*
 * Holds the two role names for a service's secret. The empty constructor and the setters fill it
 * one field at a time, and the two-argument constructor sets both at once.
 */
package com.branonor.tais.persistence.model.service.secret;

import java.io.Serializable;

public class ServiceSecret implements Serializable {

    private String appRole;
    private String secretRole;

    public ServiceSecret(){
    }

    public ServiceSecret(String appRole, String secretRole){
        this.appRole = appRole;
        this.secretRole = secretRole;
    }

    public String getAppRole() {
        return appRole;
    }

    public void setAppRole(String appRole) {
        this.appRole = appRole;
    }

    public String getSecretRole() {
        return secretRole;
    }

    public void setSecretRole(String secretRole) {
        this.secretRole = secretRole;
    }
}
