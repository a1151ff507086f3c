/*
 * Path filter that accepts every path, so no file is excluded.
 */
package org.meldevio.verifiercloud.client.run_builders;

import java.nio.file.Path;

public class AllPathsFilter implements PathFilter {

  @Override
  public boolean isPathMatched(Path path) {
    return true;
  }

}
