/*
 * Checked exception thrown by DelegatingWorkerModel.addRun when the worker is not AVAILABLE.
 */
package org.meldevio.verifiercloud.worker.run;

public class WorkerNotAvailableException extends Exception {

    private static final long serialVersionUID = 7873924842700869265L;

}
