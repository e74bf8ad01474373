package com.branonor.tais.service.model;

import com.branonor.tais.persistence.model.marathon.DeployedService;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Status of an APP check: the deployed app that was found (null if none), its status and an
 * explaining message.
 */
@Data
@AllArgsConstructor
public class ClusterAppStatus {

    private DeployedService marathonApp;
    private ClusterReadyStatusEnum status;
    private String message;
}
