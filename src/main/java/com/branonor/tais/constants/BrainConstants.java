package com.branonor.tais.constants;

/**
 * Static values used within the Brain
 * 
 */
public class BrainConstants {
    public static final String CORE_GROUP_ID = "com.branonor.tais";
    public static final String CORE_ARTIFACT_ID = "core";
    public static final String CORE_VERSION = "base";
    /**
     * Joined as group:artifact:version, which gives "com.branonor.tais:core:base".
     */
    public static final String CORE_RELEASE_ID = CORE_GROUP_ID + ":" + CORE_ARTIFACT_ID + ":" + CORE_VERSION;

}
