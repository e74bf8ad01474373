package com.branonor.tais.sdl;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Single value of a SDL attribute, with its quotes already removed. The modifier of the attribute
 * is looked up among the methods of this value's class.
 */
@Data
@AllArgsConstructor
public class SDLObjectValue {
    private String value;
}
