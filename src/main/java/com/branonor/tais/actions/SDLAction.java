package com.branonor.tais.actions;

import com.branonor.tais.sdl.SDLParser;

/**
 * Action backed by an SDL parser.
 *
 */
public interface SDLAction {

    /**
     * This is the same package name the actions pass to SDLParser when none is set.
     */
    String DEFAULT_SDL_PACKAGE = "com.branonor.tais.actions.sdl";

    SDLParser getSdl();

    void setSdl(SDLParser sdl);
}
