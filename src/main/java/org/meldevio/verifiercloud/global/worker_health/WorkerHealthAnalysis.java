/*
 * Grades one worker's reported summary as HEALTHY, AILING or SICK and records a readable symptom
 * for each failed check. The factory runs every check once in the constructor, so the result is
 * fixed at creation and the getters only read it. Each check appends its symptom and raises the
 * grade through WorkerHealth.moreSick. The order of checks therefore changes only the order of
 * symptoms, not the final grade. A null summary is rejected at once.
 */
package org.meldevio.verifiercloud.global.worker_health;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.transportable.info.master.ExternalWorkerState;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class WorkerHealthAnalysis {

  private final WorkerSummary worker;
  /**
   * A free space at or below a threshold counts as low: 3 GB free in the working dir gives AILING,
   * and 400 MB gives SICK.
   */
  private static final MemoryUnit LOW_SPACE_WORKING_DIR = MemoryUnit.gigabyte(3);
  private static final MemoryUnit CRITICAL_SPACE_WORKING_DIR = MemoryUnit.megabyte(500);
  private static final MemoryUnit LOW_SPACE_TEMP_DIR = MemoryUnit.gigabyte(1);
  private WorkerHealth health = WorkerHealth.HEALTHY;
  /**
   * Symptoms are kept in check order and handed out as they are by getSymptoms.
   */
  private List<String> symptoms = Lists.newArrayList();

  public static WorkerHealthAnalysis analyzeHealth(WorkerSummary worker) {
    return new WorkerHealthAnalysis(worker);
  }

  private WorkerHealthAnalysis(WorkerSummary worker) {
    this.worker = Preconditions.checkNotNull(worker);
    checkCgroupsAvailability();
    checkExcessiveLoad();
    checkSuspiciousLoad();
    checkFreeSpace();
    checkMemory();
  }

  private void checkCgroupsAvailability() {
    if (!worker.isCgroupsAvailable()){
      symptoms.add("Cgroups not available.");
      // Missing cgroups alone makes the worker SICK, whatever the other checks find.
      updateSickness(WorkerHealth.SICK);
    }
  }

  private void checkExcessiveLoad() {
    float load = worker.getLoadData().getLoad1Minute();
    // A one-minute load equal to the processor count passes; with 8 processors a load of 8.5 is
    // flagged AILING.
    if (load > worker.getNumberOfProcessors()) {
      symptoms.add("Excessive load: " + worker.getLoadData().getLoad1MinuteString());
      updateSickness(WorkerHealth.AILING);
    }
  }

  /**
   * All four conditions must hold: user checking is on, the worker is available, it runs no
   * partitions, and the one-minute load is above 1.
   */
  private void checkSuspiciousLoad() {
    // load without obviously having an explanation
    if (worker.isUsercheckActive()
        && worker.getWorkerState() == ExternalWorkerState.AVAILABLE
        && worker.getExecutorState().getNumberOfPartitions() == 0
        && worker.getLoadData().getLoad1Minute() > 1) {
      symptoms.add("Suspicious load without obvious reason: "
          + worker.getLoadData().getLoad1MinuteString());
      updateSickness(WorkerHealth.AILING);
    }
  }

  private void checkFreeSpace() {
    MemoryUnit freeSpaceWorkingDir = worker.getFreeSpaceWorkingDirectory();
    // The critical limit lies inside the low range, so the nested test picks SICK for 500 MB or
    // less and AILING otherwise.
    if (LOW_SPACE_WORKING_DIR.isGreaterEqualThan(freeSpaceWorkingDir)) {
      if (CRITICAL_SPACE_WORKING_DIR.isGreaterEqualThan(freeSpaceWorkingDir)) {
        symptoms.add("Dangerously little free space in working dir: " + freeSpaceWorkingDir);
        updateSickness(WorkerHealth.SICK);
      } else {
        symptoms.add("Warning, only " + freeSpaceWorkingDir + " of free space in working dir.");
        updateSickness(WorkerHealth.AILING);
      }
    }

    MemoryUnit freeSpaceTempDir = worker.getFreeSpaceTemporaryDir();
    // A low temporary dir only ever raises the grade to AILING.
    if (LOW_SPACE_TEMP_DIR.isGreaterEqualThan(freeSpaceTempDir)) {
      symptoms.add("Dangerously little free space in temporary dir: " + freeSpaceTempDir);
      updateSickness(WorkerHealth.AILING);
    }
  }

  private void checkMemory() {
    // Used memory is flagged only when user checking is on, the worker is available, and unusable
    // memory is not zero.
    if (worker.getWorkerState() == ExternalWorkerState.AVAILABLE
        && worker.isUsercheckActive()
        && !worker.getUnusableMemory().isZero()
        && worker.getUsedMemory().isGreaterEqualThan(Constants.SYSTEM_MEMORY)) {
      symptoms.add("Memory usage unexpected high: " + worker.getUsedMemory());
      updateSickness(WorkerHealth.AILING);
    }
  }

  private void updateSickness(WorkerHealth health) {
    // The grade can only rise; an AILING report never lowers an earlier SICK.
    this.health = WorkerHealth.moreSick(this.health, health);
  }

  public WorkerHealth getHealth() {
    return health;
  }

  public Iterable<String> getSymptoms() {
    // The internal list is returned as an Iterable, so it reflects every symptom in the order the
    // checks found them.
    return symptoms;
  }
}
