/*
 * Checked exception that can also carry a Spring HttpStatus. Only the message-and-status
 * constructor sets that status, so getCode returns null after any other constructor.
 */
package com.branonor.tais.cns.exceptions;

import org.springframework.http.HttpStatus;

public class RestExchangeException extends Exception{

    HttpStatus code;

    public RestExchangeException() {
    }

    public RestExchangeException(String message) {
        super(message);
    }

    public RestExchangeException(String message, HttpStatus code){
        super(message);
        this.code = code;

    }

    public RestExchangeException(String message, Throwable cause) {
        super(message, cause);
    }

    public RestExchangeException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses and classes in this package can choose the suppression and
     * writable-stack-trace options.
     */
    protected RestExchangeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public HttpStatus getCode() {
        return code;
    }

}
