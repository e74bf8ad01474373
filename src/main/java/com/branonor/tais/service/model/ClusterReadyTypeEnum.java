/*
 * Eleven plain constants with no fields or methods, so any use of ordinal() or values() order
 * depends on the declaration order below.
 */
package com.branonor.tais.service.model;

/**
 * Represents the possible types for {@link ClusterDescriptorStatus}.
 *
 */
public enum ClusterReadyTypeEnum {
    APP,

    UPLOAD_UNIVERSE,

    UPLOAD_RULES,

    GLOBAL_PARAMETERS_CHECK,

    MARATHON_SERVICES_CHECK,

    CHECK_SINGLE_SIGN_ON_SECRET,

    CHECK_SSH_KEY,

    @Deprecated
    CHECK_LDAP_SECRET,

    CHECK_SECRET,

    PKI,

    ARANGODB_CHECK

}
