/*
 * Records the names of required programs and later reports which of them cannot be found, by
 * running "which <name>" as a process for each one. Registration and the check share one name set,
 * so a name is checked only if it was registered before determineMissingPrograms is called.
 */
package org.meldevio.verifiercloud.global.util.dependencies;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Set;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.processes.ProcessExecutionException;
import org.meldevio.verifiercloud.global.processes.ProcessExecutor;

@Singleton
public class LinuxSoftwareDependencyCheck implements SoftwareDependencyRegistry, SoftwareDependencyCheck {

  private final Set<String> programs = Sets.newHashSet();
  private final Logger logger;

  @Inject
  public LinuxSoftwareDependencyCheck(Logger logger) {
    this.logger = checkNotNull(logger);
  }

  @Override
  public void requireProgram(String programName) {
    checkArgument(!Strings.isNullOrEmpty(programName));
    // The name is appended to the "which " command string in isProgramAvailable, so names with
    // spaces are rejected; the set also merges duplicate names.
    checkArgument(!programName.contains(" "));
    programs.add(programName);
  }

  @Override
  public void requirePrograms(Collection<String> programs) {
    for (final String program : programs) {
      requireProgram(program);
    }
  }

  @Override
  public Collection<String> determineMissingPrograms() {
    // Every later check relies on which, so if which is missing it is the only program reported.
    if (!isProgramAvailable("which")) {
      return Lists.newArrayList("which");
    }

    Collection<String> missingProgram = Lists.newArrayList();
    for (String programName : programs) {
      if (!isProgramAvailable(programName)) {
        missingProgram.add(programName);
      }
    }
    return missingProgram;
  }

  private boolean isProgramAvailable(String program) {
    // A new executor is created for every single probe.
    final ProcessExecutor processExecutor = new ProcessExecutor(logger);
        // Availability is judged only by whether executeProcess throws ProcessExecutionException.
        try {
          processExecutor.executeProcess("which " + program);
          return true;
        } catch (ProcessExecutionException e) {
          return false;
        }
  }
}
