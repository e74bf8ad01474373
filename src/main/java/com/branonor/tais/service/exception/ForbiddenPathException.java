package com.branonor.tais.service.exception;

/**
 * Exception for forbidden paths exception.
 */
public class ForbiddenPathException extends RuntimeException {

    private static final long serialVersionUID = 7525769839043248341L;

    private final String path;

    /**
     * Forbidden path exception.
     *
     * @param path path.
     */
    public ForbiddenPathException(String path) {
        // The message embeds the path. For example, "/tmp" gives "Forbidden path: /tmp".
        super("Forbidden path: " + path);
        this.path = path;
    }


    /**
     * Forbidden path exception.
     *
     * @param path path.
     * @param message message.
     * @param cause cause.
     */
    public ForbiddenPathException(String path, String message, Throwable cause) {
        // With an explicit message the path is not added to it, so handlers needing the path must
        // call getPath.
        super(message, cause);
        this.path = path;
    }

    /**
     * Forbidden path exception.
     *
     * @param path path.
     * @param message message.
     */
    public ForbiddenPathException(String path, String message) {
        super(message);
        this.path = path;
    }

    /**
     * Forbidden path exception.
     *
     * @param path path.
     * @param cause cause.
     */
    public ForbiddenPathException(String path, Throwable cause) {
        super("Forbidden path: " + path, cause);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
