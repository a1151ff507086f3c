/*
 * Declares one operation for starting a worker from its start information together with an address
 * string and a port.
 */
package org.meldevio.verifiercloud.master.workerside.bootstrapping;

import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

public interface WorkerStarter {

  public void startWorker(WorkerStartInformation workerAddr, String address, int port);
}
