/*
 * Argument-free callback, invoked after the worker state or a partition changes.
 */
package org.meldevio.verifiercloud.worker.run;

public interface WorkerStateListener {

    void stateChanged();

}
