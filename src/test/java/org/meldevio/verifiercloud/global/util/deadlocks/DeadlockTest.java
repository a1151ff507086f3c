/*
 * Creates a real lock-order deadlock between two named threads and polls DeadlockDetection until
 * it reports one. Each CrossLocker takes its own lock, waits on a shared latch until the other has
 * done the same, and then blocks on the other's lock. That makes the deadlock certain rather than
 * dependent on timing. Interrupting both threads afterwards breaks the deadlock, and the last
 * check relies on that.
 */
package org.meldevio.verifiercloud.global.util.deadlocks;

import com.google.common.base.Optional;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.util.error_trigger.DummyErrorTriggerExecutor;

/**
 * Tests the check of {@link DeadlockDetection} with two threads that lock each other out.
 */
public class DeadlockTest {

  @Test
  public void testDeadlockIsReportedWithBothThreads() throws Exception {
    DeadlockDetection detection = new DeadlockDetection(
        new DummyErrorTriggerExecutor(), LoggerBuilder.create().build());
    // Nothing may be reported before the threads start, so a later report can only come from them.
    Assert.assertFalse(detection.testForDeadlock().isPresent());

    ReentrantLock first = new ReentrantLock();
    ReentrantLock second = new ReentrantLock();
    CountDownLatch bothLocked = new CountDownLatch(2);
    Thread one = new Thread(new CrossLocker(first, second, bothLocked), "vcloud-test-deadlock-one");
    Thread two = new Thread(new CrossLocker(second, first, bothLocked), "vcloud-test-deadlock-two");
    one.start();
    two.start();
    try {
      Optional<String> report = Optional.absent();
      // Polls up to 500 times, every 10 ms, so for about five seconds, because the threads need
      // time to reach the blocking lock call.
      for (int i = 0; i < 500 && !report.isPresent(); i++) {
        Thread.sleep(10);
        report = detection.testForDeadlock();
      }
      Assert.assertTrue(report.isPresent());
      Assert.assertTrue(report.get(), report.get().contains("vcloud-test-deadlock-one"));
      Assert.assertTrue(report.get(), report.get().contains("vcloud-test-deadlock-two"));
    } finally {
      // lockInterruptibly lets the interrupt free the blocked threads. join then waits until both
      // have released their own locks, so the final check sees no deadlock.
      one.interrupt();
      two.interrupt();
      one.join();
      two.join();
    }
    Assert.assertFalse(detection.testForDeadlock().isPresent());
  }

  private static class CrossLocker implements Runnable {
    private final ReentrantLock own;
    private final ReentrantLock other;
    private final CountDownLatch bothLocked;

    CrossLocker(ReentrantLock own, ReentrantLock other, CountDownLatch bothLocked) {
      this.own = own;
      this.other = other;
      this.bothLocked = bothLocked;
    }

    @Override
    public void run() {
      own.lock();
      try {
        bothLocked.countDown();
        // Waiting on the latch ensures that both first locks are held before either thread asks
        // for its second lock.
        bothLocked.await();
        other.lockInterruptibly();
        other.unlock();
      } catch (InterruptedException e) {
        // ends the deadlock
      } finally {
        own.unlock();
      }
    }
  }
}
