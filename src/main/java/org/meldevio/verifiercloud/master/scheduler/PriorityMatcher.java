/*
 * Tests whether a scheduled run collection has exactly the given priority, compared with equals,
 * so collections can be filtered by priority.
 */
package org.meldevio.verifiercloud.master.scheduler;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;

import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;

class PriorityMatcher implements Predicate<ScheduledRunCollection> {
  private SchedulingPriority priority;

  public PriorityMatcher(final SchedulingPriority priority) {
    // A null priority is rejected here, so apply always passes a non-null argument to equals.
    this.priority = checkNotNull(priority);
  }

  @Override
  public boolean apply(final ScheduledRunCollection input) {
    return input.getPriority().equals(this.priority);
  }
}
