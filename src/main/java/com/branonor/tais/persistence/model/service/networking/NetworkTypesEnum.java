/*
 * Lists three network modes: host, bridge and user.
 */
package com.branonor.tais.persistence.model.service.networking;

public enum NetworkTypesEnum {
    host, bridge, user
}
