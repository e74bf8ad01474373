package com.branonor.tais.service.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One DRL file of a package unit: its file name and its text.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RuleUnit {

    private String name;
    private String content;
}
