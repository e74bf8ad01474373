/*
 * Holds an interpolated value of type T together with the errors raised while producing it; a null
 * or empty error list counts as success.
 */
package com.branonor.tais.service.model;

import com.branonor.tais.persistence.model.ErrorConcept;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Generic data type for interpolation results.
 *
 */
@Data
public class InterpolationResult<T> {
    private T                interpolated;
    private List<ErrorConcept> errors;

    public boolean isSuccessful() {
        return errors == null || errors.size() == 0;
    }

    public void addError(ErrorConcept error) {
        if (errors == null)
            errors = new ArrayList<>();

        // Errors are de-duplicated by message text: an error whose getMessage() equals a stored
        // one is dropped, so each message appears once.
        boolean exists = errors.stream()
                .map(ErrorConcept::getMessage)
                .filter(message -> message.equals(error.getMessage()))
                .findAny()
                .isPresent();

        if (!exists)
            errors.add(error);
    }
}
