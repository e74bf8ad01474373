/*
 * Declares an enum whose only value is the constant HEALTHCHECK_NERVE.
 */
package com.branonor.tais.cns.nerves;

public enum MarathonNerves {

    HEALTHCHECK_NERVE

}
