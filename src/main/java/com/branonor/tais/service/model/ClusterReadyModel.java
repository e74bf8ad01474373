package com.branonor.tais.service.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One check of the installer (cluster ready) schema, as read from
 * installer/cluster-ready-schema*.json: what is checked (type), what the user can do about it
 * (action), the result (status), whether it may fail (optional), its parameters and its nested
 * checks. Serializable because InstallerService deep-copies schemas with SerializationUtils.clone.
 */
@Data
@NoArgsConstructor
public class ClusterReadyModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private ClusterReadyTypeEnum type;
    private ClusterReadyActionEnum action;
    private ClusterReadyStatusEnum status;
    private boolean optional;
    private ClusterReadyParameterModel parameters;
    private ClusterReadyModel[] children;
}
