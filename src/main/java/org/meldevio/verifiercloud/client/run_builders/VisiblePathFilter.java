package org.meldevio.verifiercloud.client.run_builders;

import java.nio.file.Path;

/** This class is implements a {@link PathFilter} for hidden files and directories. */
public class VisiblePathFilter implements PathFilter {

  /** @param path the path to check. */
  @Override
  public boolean isPathMatched(Path path) {
    // Rejects the path if any segment starts with ".", including a lone "." segment. The only
    // exception is "..", so "./a" and "a/.b" are rejected while "../a" is accepted.
    for (Path token : path) {
      String tokenName = token.toString();
      if (tokenName.startsWith(".") && !tokenName.equals("..")) {
        return false;
      }
    }
    return true;
  }
}
