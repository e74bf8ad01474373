package com.branonor.tais.sdl;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Object that tracks a SDL attribute with these values:
 * - The attribute name.
 * - The expression separated by comma
 * - The optional modifier and its arguments.
 */
@Data
@AllArgsConstructor
public class SDLParameter {
    private String attribute;
    private Object expression;
    private String modifierMethod;
    private Object[] modifierArgs;

}
