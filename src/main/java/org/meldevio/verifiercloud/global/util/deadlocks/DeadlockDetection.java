/*
 * Checks the JVM for deadlocked threads once a minute on a daemon timer. If it finds any, it logs
 * their thread dumps, runs the error trigger and ends the process with exit status 5. After stop
 * cancels the timer, start cannot be called again on the same instance, because a cancelled Timer
 * rejects new tasks.
 */
package org.meldevio.verifiercloud.global.util.deadlocks;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.error_trigger.ErrorTriggerExecutor;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class DeadlockDetection {

  /**
   * Time interval to check for deadlocks.
   */
  private static final TimeInterval CHECK_TIME_INTERVAL = TimeInterval.minutes(1);

  private final Logger logger;
  private final ErrorTriggerExecutor errorTriggerExecutor;

  /**
   * Daemon timer, so its thread does not keep the JVM alive.
   */
  private final Timer watchdog = new Timer(true);

  @Inject
  public DeadlockDetection(final ErrorTriggerExecutor errorTriggerExecutor,
      final Logger logger) {
    this.logger = checkNotNull(logger);
    this.errorTriggerExecutor = checkNotNull(errorTriggerExecutor);
  }

  public void start() {
    // The first check runs at once and then every 60000 ms; each further call to start adds
    // another task.
    watchdog.scheduleAtFixedRate(new TestDeadlockTask(), 0, CHECK_TIME_INTERVAL.toMilliseconds());
  }

  public void stop() {
    watchdog.cancel();
  }

  private class TestDeadlockTask extends TimerTask {

    @Override
    public void run() {
      Optional<String> deadlockStack = testForDeadlock();
      if (deadlockStack.isPresent()) {
        logger.logf(Level.SEVERE, "Deadlock encountered. Stopping.\n %s", deadlockStack.get());
        // The error trigger runs before System.exit because exit ends the JVM; the default
        // executor waits for the trigger process to finish first.
        errorTriggerExecutor.executeErrorTrigger("Deadlock encountered. Stopping.\n" + deadlockStack.get());
        System.exit(5);
      }
    }
  }

  Optional<String> testForDeadlock() {
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    // findDeadlockedThreads returns null, not an empty array, when no threads are deadlocked.
    long[] threadIds = bean.findDeadlockedThreads();
    if (threadIds != null) {
      // Integer.MAX_VALUE asks for each thread's full stack depth.
      final ThreadInfo[] infos = bean.getThreadInfo(threadIds, Integer.MAX_VALUE);
      StringBuilder stackTrace = new StringBuilder();
      for (ThreadInfo info : infos) {
        stackTrace.append(info).append('\n');
      }
      return Optional.of(stackTrace.toString());
    }
    return Optional.absent();
  }
}
