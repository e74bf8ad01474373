package com.branonor.tais.cns.nerves;

/**
 * Universe nerves are the signals for possible messages to sent to CNS. This nerves correspond
 * to some significant events.
 */
public enum UniverseNerves {

    /**
     * One constant per significant event kind: creation, removal and update.
     */
    CREATED_EVENT,
    REMOVED_EVENT,
    UPDATED_EVENT

}
