/*
 * Callback that receives the WorkerPartition whose state has changed.
 */
package org.meldevio.verifiercloud.worker.run;

import org.meldevio.verifiercloud.worker.run.state_machine.WorkerPartition;

public interface PartitionStateListener {

    public void stateChanged(WorkerPartition partition);

}
