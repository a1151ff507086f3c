/*
 * Registers program names like the other checks but reports every registered name as missing,
 * without looking for any of them.
 */
package org.meldevio.verifiercloud.global.util.dependencies;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

public class NothingAvailableSoftwareDependencyCheck implements SoftwareDependencyCheck {

  private final Set<String> requiredPrograms = Sets.newHashSet();

  @Override
  public void requireProgram(String programName) {
    checkArgument(!Strings.isNullOrEmpty(programName));
    requiredPrograms.add(programName);
  }

  @Override
  public void requirePrograms(Collection<String> programs) {
    for (String program: programs) {
      requireProgram(program);
    }
  }

  @Override
  public Collection<String> determineMissingPrograms() {
    // Returns the backing set itself, so names registered later also appear in it; unlike the
    // Linux check, this one accepts names that contain spaces.
    return requiredPrograms;
  }
}
