/*
 * Shared JUnit tests for every ScheduledRunCollection implementation: a subclass supplies
 * getScheduledRunCollection(rc, user), and each test builds a run collection with
 * createRunCollectionWithNewRuns, wraps it for a user from getUser, then checks cancellation,
 * priority, ownership and the rule that getResults may be called only once.
 */
package org.meldevio.verifiercloud.master.scheduler;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.master.clientside.user.DummyUser;
import org.meldevio.verifiercloud.master.clientside.user.User;
import org.meldevio.verifiercloud.master.scheduler.exceptions.IllegalSecondCallException;
import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.info.worker.constant.DummyHostInformation;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.transportable.run.RunResult;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public abstract class ScheduledRunCollectionTestBase {

  @Test
  public void testCancel() {
    ScheduledRunCollection rc = getScheduledRunCollection();
    rc.cancelRunCollection();
    Assert.assertTrue(rc.isCanceled());
  }

  @Test
  public void testNotCanceled() {
    ScheduledRunCollection rc = getScheduledRunCollection();
    Assert.assertFalse(rc.isCanceled());
  }

  /**
   * Setting URGENT must be reflected by the next getPriority call.
   */
  @Test
  public void testSetPriority() {
    ScheduledRunCollection rc = getScheduledRunCollection();
    SchedulingPriority newPriority = SchedulingPriority.URGENT;
    rc.setPriority(newPriority);
    Assert.assertEquals(rc.getPriority(), newPriority);
  }

  @Test
  public void testGetInitialPriority() {
    ScheduledRunCollection rc = getScheduledRunCollection();
    // There must be an initial priority
    Assert.assertFalse(rc.getPriority() == null);
  }

  /**
   * A first collection is created for another user so that the test checks getOwner returns the
   * owner passed for this collection, not one from an earlier creation.
   */
  @Test
  public void testGetOwner() {
    User user = getUser();
    RunCollection runCollection = createRunCollectionWithNewRuns(6);
    getScheduledRunCollection(runCollection, user);
    User differentUser = getUser();
    RunCollection differentRunCollection = createRunCollectionWithNewRuns(1);
    ScheduledRunCollection scheduledRunCollection1 =
        getScheduledRunCollection(differentRunCollection, differentUser);

    User returnedUser = scheduledRunCollection1.getOwner();
    Assert.assertEquals(differentUser, returnedUser);
  }

  /**
   * The first getResults call is allowed; the test passes only if the second call throws
   * IllegalSecondCallException.
   */
  @Test(expected = IllegalSecondCallException.class)
  public void testIllegalSecondCallException() {
    User user = getUser();
    RunCollection runCollection = createRunCollectionWithNewRuns(6);
    ScheduledRunCollection c = getScheduledRunCollection(runCollection, user);
    c.getResults();
    c.getResults();
  }

  /**
   * Implementations return their own ScheduledRunCollection wrapping rc, owned by user.
   */
  protected abstract ScheduledRunCollection getScheduledRunCollection(RunCollection rc, User user);

  private ScheduledRunCollection getScheduledRunCollection() {
    return getScheduledRunCollection(createRunCollectionWithNewRuns(1), getUser());
  }

  /**
   * numberOfRuns must be positive, otherwise Preconditions throws IllegalArgumentException; for
   * example, 6 yields a collection of six runs, each built for the one-element command list
   * "command".
   */
  protected RunCollection createRunCollectionWithNewRuns(int numberOfRuns) {
    Preconditions.checkArgument(numberOfRuns > 0);
    List<Run> runs = Lists.newArrayList();

    for (int i = 0; i < numberOfRuns; i++) {
      Run newRun = RunBuilder.forCommand(Lists.newArrayList("command")).build();
      runs.add(newRun);
    }

    return DefaultRunCollection.forRuns(runs).build();
  }

  /**
   * Each call creates a new DummyUser, so tests that call it twice get two separate user objects.
   */
  protected User getUser() {
    return new DummyUser();
  }

  /**
   * Builds a RunResult for run with fixed values: a one-second and a zero-hour interval, an empty
   * map, empty file content, an empty list and a DummyHostInformation.
   */
  protected RunResult getRunResult(Run run) {
    return new RunResult(run, 0, TimeInterval.seconds(1L), TimeInterval.hours(0L), ImmutableMap.of(),
        DefaultFileContent.fromBytes(new byte[0]), Lists.newArrayList(),
        new DummyHostInformation());
  }

}
