/*
 * Fixes Command's type parameters for worker-to-master messages: the sender is the master-side
 * WorkerAbstraction and the receiver is WorkerToMasterAPI.
 */
package org.meldevio.verifiercloud.transportable.commands.worker_to_master;

import org.meldevio.verifiercloud.global.networking.interaction.Command;
import org.meldevio.verifiercloud.master.workerside.WorkerAbstraction;
import org.meldevio.verifiercloud.master.workerside.WorkerToMasterAPI;

public interface WorkerToMasterCommand extends Command<WorkerAbstraction, WorkerToMasterAPI>
{
}
