package com.branonor.tais.controller.model.eos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A node of the EOS descriptor ("nodes"). Nothing reads its contents, so none are kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeDescriptor {

}
