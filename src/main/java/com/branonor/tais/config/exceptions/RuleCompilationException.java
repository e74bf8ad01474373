/*
 * A checked exception for rule compilation failures that can carry the ReleaseId of the failing
 * build next to its message; every constructor hands its arguments straight to Exception.
 */
package com.branonor.tais.config.exceptions;

import org.kie.api.builder.ReleaseId;

public class RuleCompilationException extends Exception {
    /**
     * Set only by the (ReleaseId, String) constructor, so it stays null after any other
     * constructor.
     */
    public ReleaseId releaseId;

    public RuleCompilationException() {
        super();
    }

    public RuleCompilationException(String message) {
        super(message);
    }

    public RuleCompilationException(ReleaseId releaseId, String message) {
        super(message);
        this.releaseId = releaseId;
    }

    public RuleCompilationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RuleCompilationException(Throwable cause) {
        super(cause);
    }

    protected RuleCompilationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
