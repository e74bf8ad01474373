package com.branonor.tais.service.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An address where a deployed service can be reached from outside, for example through the
 * "adminrouter".
 */
@Data
@AllArgsConstructor
public class External {

    private String name;
    private String url;
}
