package com.branonor.tais.sdl;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parsed SDL sentence: the domain (the simple name of the {@link SDL} model class it builds)
 * and its parameters in the order they were written. For example "DB(name 'sales')" gives the
 * domain "DB" and one parameter "name".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SDLSentence {

    private String domain;
    private List<SDLParameter> parameters = new ArrayList<>();

    public void addParameter(SDLParameter parameter) {
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        parameters.add(parameter);
    }
}
