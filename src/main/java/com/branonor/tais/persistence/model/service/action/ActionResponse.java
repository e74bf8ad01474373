package com.branonor.tais.persistence.model.service.action;

import com.branonor.tais.persistence.model.ErrorConcept;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of an action: the id of the action, the status code it got and its errors (empty when
 * it succeeded).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActionResponse {

    private String id;

    private Integer code;

    @Builder.Default
    private List<ErrorConcept> errors = new ArrayList<>();
}
