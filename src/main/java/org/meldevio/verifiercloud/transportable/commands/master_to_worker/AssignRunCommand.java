/*
 * Carries a run assignment from master to worker. The constructor validates and freezes the run,
 * its collection id, a processor set and a memory map keyed by Integer. acceptAPI then hands all
 * four unchanged to WorkerAPI.assignRun.
 */
package org.meldevio.verifiercloud.transportable.commands.master_to_worker;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.worker.network.MasterAbstraction;
import org.meldevio.verifiercloud.worker.network.WorkerAPI;

@Immutable
public class AssignRunCommand implements MasterToWorkerCommand
{
  private static final long serialVersionUID = 8656705249116819908L;

  private final Run run;
  private final String runCollectionId;
  private final ImmutableSet<Processor> processors;
  private final ImmutableMap<Integer, MemoryUnit> memoryLimitation;

  public AssignRunCommand(Run pRun, String pRunCollectionId, Set<Processor> pProcessors, Map<Integer, MemoryUnit> pMemoryLimitation)
  {
    run = checkNotNull(pRun);

    runCollectionId = pRunCollectionId;

    // The processor set and the memory map must each hold at least one entry. An empty one throws
    // IllegalArgumentException, and a null one throws NullPointerException from isEmpty.
    checkArgument(!pProcessors.isEmpty());
    // Guava's copyOf rejects null elements, and it keeps later changes to the caller's collection
    // from reaching the command.
    processors = ImmutableSet.copyOf(pProcessors);

    checkArgument(!pMemoryLimitation.isEmpty());
    memoryLimitation = ImmutableMap.copyOf(pMemoryLimitation);
  }

  @Override
  public void acceptAPI(MasterAbstraction pSender, WorkerAPI pApi)
  {
    pApi.assignRun(run, runCollectionId, processors, memoryLimitation);
  }
}
