package org.meldevio.verifiercloud.client.run_builders;

import org.meldevio.verifiercloud.transportable.collections.RunCollection;

/** This interface includes methods to build a runcollection by parts. */
public interface RunCollectionBuilder<T extends Throwable> {

  /**
   * Creates a run collection object with the actual internal state of the builder.
   *
   * @return the runcollection object
   * @throws RunCollectionCreationException If something prevents the creation of a run collection.
   */
  RunCollection createRunCollection() throws RunCollectionCreationException, T;
}
