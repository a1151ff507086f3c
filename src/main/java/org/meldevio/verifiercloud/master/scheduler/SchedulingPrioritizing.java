package org.meldevio.verifiercloud.master.scheduler;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.meldevio.verifiercloud.master.clientside.user.User;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;

public final class SchedulingPrioritizing {

  private SchedulingPrioritizing() {
    // utility class
  }

  /**
   * Implements the prioritization of the elements in the order list assignableRunCollections The
   * basic approach is to sort the collections by the priority given by getPriority().
   *
   * @param history A history with the former scheduling of {@link ScheduledRunCollection} and the
   *        owner of the corresponding run collection. This history is used to guarantee a
   *        fair scheduling
   * @param users A set of all {@link User} with {@link ScheduledRunCollection}. This is needed to
   *        guarantee a fair interleaving
   * @param assignableRunCollections The run collections from which the next run collections are
   *        chosen
   * @return A list of the input run collections
   */
  public static <T extends ScheduledRunCollection> List<T> prioritizeRunCollections(
      final List<T> history, final Set<User> users,
      final Iterable<T> assignableRunCollections) {
    // If there is nothing to do.
    if (FluentIterable.from(assignableRunCollections).size() < 2) {
      // Zero or one collection needs no ordering. The list returned here is immutable, unlike the
      // one built below.
      return ImmutableList.copyOf(assignableRunCollections);
    }

    List<T> result = Lists.newArrayList();
    // HIGH collections are held here and merged into the LOW turn. HIGH must therefore come before
    // LOW in SchedulingPriority's declaration order, or these collections never reach the result.
    List<T> highRC = Lists.newArrayList();
    // Go over all priorities
    for (SchedulingPriority priority : SchedulingPriority.values()) {
      // Filter the run collections with the current priority
      List<T> runCollections =
          FluentIterable.from(assignableRunCollections).filter(new PriorityMatcher(priority))
              .toList();
      final List<T> interleavedRC;
      switch (priority) {
        // URGENT and IDLE collections are interleaved only among themselves. The result keeps the
        // enum declaration order between priority groups.
        case URGENT:
        case IDLE:
          // They do not need a priority
          interleavedRC = simpleInterleave(runCollections, history, users);
          break;
        // Remember the run collections for the next smallest priority
        case HIGH:
          highRC.addAll(runCollections);
          // Add an empty list because if we set interleavedRC to null then we
          // get a NullPointerException
          // when we want to add it to the result
          interleavedRC = Lists.newArrayList();
          break;
        case LOW:
          interleavedRC = twoPriorityInterleave(runCollections, highRC, history, users);
          break;
        default:
          throw new RuntimeException("Unimplemented priority: " + priority);
      }
      // HIGH adds an empty list here; its collections are added during the LOW turn.
      result.addAll(interleavedRC);
    }
    return result;
  }


  /**
   * Interleave two lists of run collections with different priorities.
   *
   * @param lowerPriority A list of run collections with the same priority.
   * @param higherPriority A list of run collections with a priority higher than the first
   *        parameter.
   * @param history the former scheduling of run collections
   * @param users the users with scheduled run collections
   * @return the interleaved run collections
   */
  private static <T extends ScheduledRunCollection> List<T> twoPriorityInterleave(
      List<T> lowerPriority, List<T> higherPriority, List<T> history, Set<User> users) {
    // Save some work with special cases
    if (lowerPriority.isEmpty()) {
      // With only one group present, the rate weighting below has nothing to balance.
      return simpleInterleave(higherPriority, history, users);
    } else if (higherPriority.isEmpty()) {
      return simpleInterleave(lowerPriority, history, users);
    }


    // Order the input collections
    LinkedList<T> priorityOrderedRC = Lists.newLinkedList();
    // Collections not yet in the history come first, followed by those in history order. A
    // collection listed twice in the history is copied twice, and userInterleave drops the repeat.
    FluentIterable.from(Iterables.concat(higherPriority, lowerPriority))
        .filter(Predicates.not(Predicates.in(history)))
        .copyInto(priorityOrderedRC);
    FluentIterable.from(history)
        .filter(Predicates.or(Predicates.in(higherPriority), Predicates.in(lowerPriority)))
        .copyInto(priorityOrderedRC);

    // Give every user rate two if he owns a run collection with the higher priority,
    // use rate one otherwise
    Map<User, Integer> userRate = Maps.newHashMap();
    // Owners of any higher priority collection get rate 2, all others rate 1. Users not in the set
    // never get a rate.
    for (User user : users) {
      boolean highPriority = false;
      for (T rc : higherPriority) {
        if (rc.getOwner().equals(user)) {
          highPriority = true;
          break;
        }
      }
      if (highPriority) {
        // The user has a high priority run collection, emph this
        userRate.put(user, 2);
      } else {
        // The user has a low priority run collection, emph this
        userRate.put(user, 1);
      }
    }

    // Order the users according to the highest rates of their run collections
    List<User> orderedUsers = Lists.newLinkedList();
    // Consider the history firstly
    for (T runCollection : history) {
      // Each history entry uses up one rate point of its owner, and a user at rate 1 leaves the
      // map. If such a user appears in the history again, one earlier occurrence is removed from
      // the order.
      User user = runCollection.getOwner();
      orderedUsers.add(user);
      // Reduce high rates, so that every tenant can get high rate run
      // collections scheduled
      if (userRate.containsKey(user)) {
        int oldValue = userRate.remove(user);
        // Keep the rate only if it is still positive
        if (oldValue > 1) {
          userRate.put(user, oldValue - 1);
        }
      } else {
        // The user has no more run collections to interleave
        orderedUsers.remove(user);
      }
    }

    // Add the remaining users in front.
    if (!userRate.isEmpty()) {
      List<User> remainingorderedUsers = Lists.newLinkedList();

      // Go from the highest remaining rate down to one
      int maxUserRate = Collections.max(userRate.values());
      // Users get one slot for each rate point, highest rate first. With A at rate 2 and B at rate
      // 1, this gives A, then A and B. A therefore gets two turns per cycle and B one.
      for (int i = maxUserRate; i > 0; i--) {
        // Search for all users with priority i and consider them orderd
        for (Map.Entry<User, Integer> entry : userRate.entrySet()) {
          int rate = entry.getValue();
          if (rate == i) {
            User user = entry.getKey();
            remainingorderedUsers.add(user);
            // Decrease the rate: Interleave users with higher rate run
            // collections more often
            userRate.put(user, rate - 1);
          }
        }
      }
      // Users with rate left go in front of the history users, so they are served first.
      orderedUsers.addAll(0, remainingorderedUsers);
    }


    List<T> result = userInterleave(priorityOrderedRC, orderedUsers);
    return result;
  }

  /**
   * Interleave run collections of the same priority, treating every user equally.
   * @param runCollections a list of {@link ScheduledRunCollection} with the same priority
   * @param history the former scheduling of run collections
   * @param users the users with scheduled run collections
   * @return the interleaved run collections
   */
  private static <T extends ScheduledRunCollection> List<T> simpleInterleave(
      List<T> runCollections, List<T> history,
      Set<User> users) {
    // Nothing to interleave, return the input as it is
    if (runCollections.size() < 2) {
      return runCollections;
    }

    // Order the input collections
    LinkedList<T> priorityOrderedRC = Lists.newLinkedList();
    // The order is the same as in twoPriorityInterleave: unscheduled collections first, then
    // history order.
    FluentIterable.from(runCollections).filter(Predicates.not(Predicates.in(history)))
        .copyInto(priorityOrderedRC);
    FluentIterable.from(history).filter(Predicates.in(runCollections)).copyInto(priorityOrderedRC);

    // Order the users according to the history
    List<User> orderedUsers =
        getOrderedUsers(Lists.transform(history,
            ExtractUserFromScheduledRunCollectionFunction.INSTANCE), users);

    return userInterleave(priorityOrderedRC, orderedUsers);
  }


  private static <T extends ScheduledRunCollection> List<T> userInterleave(
      LinkedList<T> priorityOrderedRC,
      List<User> priorityOrderedUsers) {
    // Cycling an empty list yields nothing, so an empty user list is rejected at once.
    Preconditions.checkArgument(!priorityOrderedUsers.isEmpty());
    // Cycle through the users and add one run collection per turn to the resulting list
    Set<T> alreadyAddedRCs = Sets.newHashSet();
    Iterator<User> usersIt = FluentIterable.from(priorityOrderedUsers).cycle().iterator();
    Preconditions.checkState(usersIt.hasNext());
    List<T> result = Lists.newArrayList();
    // Go over all run collections
    while (!priorityOrderedRC.isEmpty()) {
      boolean foundRCForUser = false;
      final User user = usersIt.next();
      // Search the first run collection of the current user
      final Iterator<T> runCollectionIt = priorityOrderedRC.iterator();
      while (runCollectionIt.hasNext() && !foundRCForUser) {

        final T runCollection = runCollectionIt.next();

        // A collection copied twice into priorityOrderedRC is dropped on its second sight.
        if (alreadyAddedRCs.contains(runCollection)) {
          // Eliminate duplicates
          alreadyAddedRCs.add(runCollection);
          runCollectionIt.remove();
        } else {
          // Add the element if it belongs to the current user
          if (user.equals(runCollection.getOwner())) {
            foundRCForUser = true;
            result.add(runCollection);
            runCollectionIt.remove();
            alreadyAddedRCs.add(runCollection);
          }
        }
      }
    }
    return result;
  }

  /**
   * Order the users from the history. Users that do not occur in the history come first, followed
   * by the users of the history, ordered by their last occurrence.
   *
   * @param userHistory the history
   * @param usersWithScheduledRunCollection the users which are to order.
   * @return the sorted users.
   */
  static List<User> getOrderedUsers(List<User> userHistory,
      Set<User> usersWithScheduledRunCollection) {
    // Example: users A, B, C and history B, A, B. Rotating gives A C B, then C B A, then C A B.
    // History users missing from the set are still appended.
    final LinkedList<User> orderedUsers = Lists.newLinkedList();

    orderedUsers.addAll(usersWithScheduledRunCollection);
    // Now add the users from the history
    for (User user : userHistory) {
      // "Rotate" the user
      orderedUsers.remove(user);
      // Add the user in the back of the list
      orderedUsers.add(user);
    }
    return orderedUsers;
  }
}
