/*
 * Abstract Callable that tags each instance with a random UUID and its creation time in epoch
 * milliseconds; setters can replace both.
 */
package com.branonor.tais.cns;

import java.util.UUID;
import java.util.concurrent.Callable;

public abstract class Callback<T> implements Callable<T> {

    private UUID uuid;
    private Long since;

    /**
     * The UUID set here is the value that subscribe returns and that unsubscribe matches against.
     */
    public Callback(){
        this.uuid = UUID.randomUUID();
        this.since = System.currentTimeMillis();
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Long getSince() {
        return since;
    }

    public void setSince(Long since) {
        this.since = since;
    }


}
