package com.ralnevan.global.android;

import java.io.Serializable;

/**
 * Work a service runs; Serializable, so it can be handed to the service in its intent ("task").
 */
public interface IRalnevanTask extends Serializable {
    /**
     * Being Serializable, an implementation's fields must be serializable too.
     */
    public void runTask();

    public void stopTask();
}
