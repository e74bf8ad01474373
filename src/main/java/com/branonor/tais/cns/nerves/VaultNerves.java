/*
 * Declares an enum whose only value is SECRET_GENERATION_NERVE; the trailing semicolon is
 * optional.
 */
package com.branonor.tais.cns.nerves;

public enum VaultNerves {

    SECRET_GENERATION_NERVE;

}
