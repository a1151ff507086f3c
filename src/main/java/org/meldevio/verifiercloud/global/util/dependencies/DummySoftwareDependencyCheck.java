/*
 * Accepts program requirements and discards them, so nothing is recorded or ever checked.
 */
package org.meldevio.verifiercloud.global.util.dependencies;

import java.util.Collection;

public class DummySoftwareDependencyCheck implements SoftwareDependencyRegistry {

  @Override
  public void requireProgram(String programName) {
  }

  @Override
  public void requirePrograms(Collection<String> programs) {
  }
}
