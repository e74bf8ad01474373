package com.branonor.tais.persistence.model.service.networking;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Instances are built through the builder. Neither constructor is public.
 */
@Data
@Builder
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
public class CalicoConfigurationModel {
    //Nombre de la red de Calico
    private String networkName;
    //Pool de IPs de la red de Calico
    private String ipPool;
}
