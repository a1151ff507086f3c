/*
 * Checks the ordering produced by SchedulingPrioritizing for waiting run collections. The inputs
 * are a history of collections already served, the set of users and the waiting collections. The
 * collections come from a real scheduler with no workers, each holding one run with a chosen
 * initial priority and owner. The expected rules are: priority from URGENT down to IDLE, turns
 * that favour users who were not served recently, and two turns per round for the owner of HIGH
 * work against one for LOW work.
 */
package org.meldevio.verifiercloud.master.scheduler;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.statistics.EmptyStatisticsCollector;
import org.meldevio.verifiercloud.master.clientside.user.DummyUser;
import org.meldevio.verifiercloud.master.clientside.user.User;
import org.meldevio.verifiercloud.master.workerside.DummyWorkerPool;
import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;

public class SchedulingPrioritizingTest {

  /**
   * JUnit builds a new instance for each test, so each test gets its own scheduler and its own two
   * users.
   */
  private final DefaultScheduler scheduler = new DefaultScheduler(new DummyWorkerPool(),
      new EmptyStatisticsCollector(), (t, e) -> { }, new MemoryLogger());
  /**
   * Two separate DummyUser instances, which the ordering treats as different owners.
   */
  private final User alice = new DummyUser();
  private final User bob = new DummyUser();

  private ScheduledRunCollection collection(User owner, SchedulingPriority priority) {
    return scheduler.addRunCollection(DefaultRunCollection
        .forRuns(ImmutableList.of(RunBuilder.forCommand(ImmutableList.of("true")).build()))
        .setInitialPriority(priority).build(), owner, false);
  }

  /**
   * Collections are passed in the given order, which decides ties between equal ones, such as a1
   * before a2.
   */
  private static List<ScheduledRunCollection> order(List<ScheduledRunCollection> history,
      ImmutableSet<User> users, ScheduledRunCollection... collections) {
    return SchedulingPrioritizing.prioritizeRunCollections(history, users, ImmutableList.copyOf(collections));
  }

  @Test
  public void urgentComesFirstAndIdleLast() {
    ScheduledRunCollection idle = collection(alice, SchedulingPriority.IDLE);
    ScheduledRunCollection low = collection(alice, SchedulingPriority.LOW);
    ScheduledRunCollection high = collection(alice, SchedulingPriority.HIGH);
    ScheduledRunCollection urgent = collection(alice, SchedulingPriority.URGENT);

    // The input is in reverse order and there is one user, so the output is sorted purely by
    // priority.
    assertEquals(ImmutableList.of(urgent, high, low, idle),
        order(ImmutableList.<ScheduledRunCollection>of(), ImmutableSet.of(alice), idle, low, high, urgent));
  }

  @Test
  public void usersTakeTurnsAndTheOneServedLastWaits() {
    ScheduledRunCollection a1 = collection(alice, SchedulingPriority.LOW);
    ScheduledRunCollection a2 = collection(alice, SchedulingPriority.LOW);
    ScheduledRunCollection b1 = collection(bob, SchedulingPriority.LOW);
    ImmutableSet<User> users = ImmutableSet.of(alice, bob);

    // With an empty history the turns alternate: alice's a1, then bob's b1, then alice's a2.
    assertEquals(ImmutableList.of(a1, b1, a2),
        order(ImmutableList.<ScheduledRunCollection>of(), users, a1, a2, b1));
    // With a1 as the last served, alice waits: b1 leads, and alice's a2 comes ahead of the a1 she
    // was just served.
    assertEquals(ImmutableList.of(b1, a2, a1), order(ImmutableList.of(a1), users, a1, a2, b1));

    // Users missing from the history come first, the others by their last turn.
    User carol = new DummyUser();
    // In the history bob, alice, bob, carol is absent and comes first; alice's last turn is at
    // index 1, before bob's at index 2, so alice comes before bob.
    assertEquals(ImmutableList.of(carol, alice, bob), SchedulingPrioritizing.getOrderedUsers(
        ImmutableList.of(bob, alice, bob), ImmutableSet.of(alice, bob, carol)));
  }

  @Test
  public void ownerOfHighPriorityWorkGetsTwoTurnsForOne() {
    ScheduledRunCollection h1 = collection(alice, SchedulingPriority.HIGH);
    ScheduledRunCollection h2 = collection(alice, SchedulingPriority.HIGH);
    ScheduledRunCollection h3 = collection(alice, SchedulingPriority.HIGH);
    ScheduledRunCollection l1 = collection(bob, SchedulingPriority.LOW);
    ScheduledRunCollection l2 = collection(bob, SchedulingPriority.LOW);

    // bob's collections come first in the input, yet h1 must lead the result.
    List<ScheduledRunCollection> order = order(ImmutableList.<ScheduledRunCollection>of(),
        ImmutableSet.of(alice, bob), l1, l2, h1, h2, h3);
    // Every collection appears exactly once, so none is dropped or repeated.
    assertEquals(ImmutableMultiset.of(h1, h2, h3, l1, l2), ImmutableMultiset.copyOf(order));
    assertEquals(h1, order.get(0));
    // Each round of turns holds two of alice's collections and one of bob's.
    ImmutableMultiset.Builder<User> firstRound = ImmutableMultiset.builder();
    for (ScheduledRunCollection collection : Iterables.limit(order, 3)) {
      firstRound.add(collection.getOwner());
    }
    assertEquals(ImmutableMultiset.of(alice, alice, bob), firstRound.build());
    // Positions 0 to 2 hold two of alice's and one of bob's, so l2 at index 4 means all three of
    // alice's come before bob's second.
    assertEquals(l2, order.get(4));
  }
}
