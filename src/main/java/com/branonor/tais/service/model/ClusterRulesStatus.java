package com.branonor.tais.service.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Status of the UPLOAD_RULES check: the package units that were looked at, the status and an
 * explaining message.
 */
@Data
@AllArgsConstructor
public class ClusterRulesStatus {

    private List<PackageUnit> packageUnits;
    private ClusterReadyStatusEnum status;
    private String message;

    public ClusterRulesStatus(List<PackageUnit> packageUnits, ClusterReadyStatusEnum status) {
        this(packageUnits, status, null);
    }
}
