/*
 * Tests a dispatcher that starts workers on hosts through a callback, in addition to the inherited
 * base tests. Each start is recorded as "host:port", and the tests poll the record because starts
 * happen in rounds in the background.
 */
package org.meldevio.verifiercloud.master.workerside.bootstrapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation.WorkerStartInformationBuilder;

public class DefaultWorkerDispatcherTest extends WorkerDispatcherTestBase {

  /** "host:port" for every start the dispatcher asked for. */
  private final List<String> starts = new CopyOnWriteArrayList<>();

  @Override
  public WorkerDispatcher getInstance() {
    // The port 15141 given here shows up in every recorded start.
    return new DefaultWorkerDispatcher(
        (info, address, port) -> starts.add(address + ":" + port), 15141, new MemoryLogger());
  }

  @Test
  public void startsHostsAndRestartsThoseReportedDown() throws Exception {
    WorkerDispatcher dispatcher = getInstance();
    try {
      dispatcher.start(ImmutableList.of(WorkerStartInformationBuilder.forHost("h1").build()));
      waitForStarts(1);
      assertEquals("h1:15141", starts.get(0));

      // A host added later and a worker reported down are both started in the next round.
      dispatcher.addHost(WorkerStartInformationBuilder.forHost("h2").build());
      // Marking h1 down gets it started again in the next round, together with h2.
      dispatcher.setHostStatus("h1", false);
      waitForStarts(3);
      // The list is sorted because the test does not fix the order of starts within a round.
      assertEquals(ImmutableList.of("h1:15141", "h1:15141", "h2:15141"),
          Ordering.natural().sortedCopy(starts));

      // h3 was never added, so removing it returns false.
      assertFalse(dispatcher.removeAvailableHost("h3"));
    } finally {
      // Stopping in finally ends the dispatcher's background rounds even when an assertion fails.
      dispatcher.stop();
    }
  }

  private void waitForStarts(int count) throws InterruptedException {
    // Polls at most 150 times 50 ms, 7.5 s, then demands the exact count, so extra starts fail
    // too.
    for (int i = 0; i < 150 && starts.size() < count; i++) {
      Thread.sleep(50);
    }
    assertEquals(count, starts.size());
  }
}
