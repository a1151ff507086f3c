package org.meldevio.verifiercloud.client.run_builders;

import java.nio.file.Path;

/** This interface contains a method to specify if a path should be filter. */
public interface PathFilter {

  /**
   * This method return true, iff the given path is matched by this filter.
   *
   * @param path the path to check.
   * @return true if the path is matches this filter, false otherwise
   */
  boolean isPathMatched(Path path);
}
