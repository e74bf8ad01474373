package com.branonor.tais.persistence.model.service.gosec;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a service registration in Gosec Services: service id, service type and tenant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GosecRegistrationRequest {

    private String sid;

    private String serviceType;

    private String tid;
}
