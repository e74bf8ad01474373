/*
 * Holds an int code, such as one of the constants below, a message, and optionally a path and a
 * request id; describe gives the message alone.
 */
package com.branonor.tais.persistence.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An error found while serving a request. Two errors are equal when code and message are.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false, of = {"code", "message"})
@ToString
public class ErrorConcept extends Concept {

    // Codes are plain ints, and the constructors do not check a code against this list.
    public static final int GENERAL_ERROR = 1;
    public static final int PARAMETER_ERROR = 2;
    public static final int DUPLICATED_DEPLOYMENT_ERROR = 3;
    public static final int DESCRIPTOR_ERROR = 4;
    public static final int NOT_FOUND_ERROR = 5;
    public static final int VERSION_ERROR = 6;
    public static final int EMPTY_ZIP = 7;
    public static final int NON_COMPILING_RULES = 8;
    public static final int PACKAGE_UNIT_ALREADY_EXIST_ERROR = 9;
    public static final int ACTION_VALIDATION_ERROR = 10;
    public static final int UNINSTALL_ERROR = 11;
    public static final int SECRETS_ERROR = 12;
    public static final int GOSEC_ERROR = 13;
    public static final int SSO_REGISTRY_ERROR = 14;

    // Only code and message take part in equals and hashCode, so two errors that differ only in
    // path or requestId count as one in a set.
    @ID
    private int code;

    @ID
    private String message;

    /**
     * Where the error lies, e.g. "/general/serviceId" for a deploy JSON property.
     */
    private String path;

    private String requestId;

    public ErrorConcept(int code, String message) {
        this.code = code;
        this.message = message;
    }

    // Calls the two-argument constructor, then adds the path.
    public ErrorConcept(int code, String message, String path) {
        this(code, message);
        this.path = path;
    }

    @Override
    public String describe() {
        return message;
    }
}
