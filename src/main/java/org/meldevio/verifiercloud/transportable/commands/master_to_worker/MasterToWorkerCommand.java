/*
 * Fixes Command's type parameters for master-to-worker messages: the sender is the worker-side
 * MasterAbstraction and the receiver is WorkerAPI.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import org.meldevio.verifiercloud.global.networking.interaction.Command;
import org.meldevio.verifiercloud.worker.network.MasterAbstraction;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

public interface MasterToWorkerCommand extends Command<MasterAbstraction, WorkerAPI>
{
}
