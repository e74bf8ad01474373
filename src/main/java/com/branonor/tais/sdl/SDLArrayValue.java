package com.branonor.tais.sdl;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Value of a SDL attribute written as a list, for example "[read, 'write']" gives read and write.
 */
@Data
@AllArgsConstructor
public class SDLArrayValue {
    private List<String> values;
}
