package org.meldevio.verifiercloud.transportable.info.master;

/**
 * Lifecycle state of a worker as seen from outside it. MasterSummary counts only AVAILABLE workers
 * as idle or working, and only USER_OCCUPIED workers as occupied.
 */
public enum ExternalWorkerState {

    /**
     * State of workers that are in the startup process.
     */
    STARTING,

    /**
     * State of workers that are initializing an phase that is skipped after the worker has finished it's startup.
     */
    INITIALIZING,

    /**
     * State of workers that are available for computational tasks.
     */
    AVAILABLE,

    /**
     * State of workers that are available, but are running computations for the worker owner.
     */
    USER_OCCUPIED,

    /**
     * State of workers that are in the shutdown process.
     */
    STOPPING,

    /**
     * State of a worker that is in an error state.
     */
    ERROR,

    /**
     * State of deactivated workers.
     */
    DEACTIVATED
}
