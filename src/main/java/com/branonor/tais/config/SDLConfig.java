/*
 * Builds the SDLParser bean from the sdl scan setting in BrainProperties. The bean method reads
 * the properties field, so the setter injection below has to run before the parser is built.
 */
package com.branonor.tais.config;

import com.branonor.tais.sdl.SDLParser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class SDLConfig {

    private BrainProperties properties;

    @Bean
    public SDLParser buildParser() {
        return new SDLParser(properties.getSdl().getScan());
    }

    @Autowired
    public void setProperties(BrainProperties properties) {
        this.properties = properties;
    }
}
