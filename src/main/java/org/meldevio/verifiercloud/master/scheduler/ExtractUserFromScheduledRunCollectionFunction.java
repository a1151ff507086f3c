/*
 * Maps a scheduled run collection to its owning user through one shared, stateless INSTANCE.
 */
package org.meldevio.verifiercloud.master.scheduler;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;

import javax.annotation.Nonnull;

import org.meldevio.verifiercloud.master.clientside.user.User;

final class ExtractUserFromScheduledRunCollectionFunction implements Function<ScheduledRunCollection, User> {

  static final ExtractUserFromScheduledRunCollectionFunction INSTANCE =
      new ExtractUserFromScheduledRunCollectionFunction();

  private ExtractUserFromScheduledRunCollectionFunction() {}

  @Override
  public User apply(final @Nonnull ScheduledRunCollection input) {
    // A null input fails here with NullPointerException, because the Nonnull annotation is not
    // checked at runtime.
    checkNotNull(input);
    return input.getOwner();
  }
}
