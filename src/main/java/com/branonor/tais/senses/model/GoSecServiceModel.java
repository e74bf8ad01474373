package com.branonor.tais.senses.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service registered in Gosec Services DaaS: service id, tenant id and service type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GoSecServiceModel {

    private String sid;
    private String tid;
    private String serviceType;
}
