package org.meldevio.verifiercloud.global.worker_health;

public enum WorkerHealth {
  HEALTHY,

  /**
   * Some problems were found that might stand for larger problems
   */
  AILING,

  /**
   * The system is too sick (or might even get someone else sick).<br>
   * It should not work on any run anymore.
   */
  SICK;


  /**
   * SICK outranks AILING, which outranks HEALTHY; a null argument counts as HEALTHY. For example,
   * moreSick(AILING, HEALTHY) gives AILING.
   */
  public static WorkerHealth moreSick(WorkerHealth wh1, WorkerHealth wh2) {
    if (wh1 == WorkerHealth.SICK || wh2 == WorkerHealth.SICK) {
      return WorkerHealth.SICK;
    } else if (wh1 == WorkerHealth.AILING || wh2 == WorkerHealth.AILING) {
      return WorkerHealth.AILING;
    }
    return WorkerHealth.HEALTHY;
  }
}
