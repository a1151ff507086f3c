/*
 * Checks that LinuxSoftwareDependencyCheck reports only the required programs that cannot be
 * found, and that it rejects names that are empty or contain a space. The first test expects sh
 * and ls to be installed on the machine running it.
 */
package org.meldevio.verifiercloud.global.util.dependencies;

import com.google.common.collect.ImmutableList;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;

public class LinuxSoftwareDependencyCheckTest {

  @Test
  public void testOnlyMissingProgramsAreReported() {
    LinuxSoftwareDependencyCheck check =
        new LinuxSoftwareDependencyCheck(LoggerBuilder.create().build());
    Assert.assertTrue(check.determineMissingPrograms().isEmpty());
    check.requirePrograms(ImmutableList.of("sh", "vcloud-test-no-such-program", "ls"));
    // Requiring the same missing name a second time still gives a single entry in the result.
    check.requireProgram("vcloud-test-no-such-program");
    Assert.assertEquals(ImmutableList.of("vcloud-test-no-such-program"),
        ImmutableList.copyOf(check.determineMissingPrograms()));
  }

  @Test
  public void testProgramNamesMustBeSingleWords() {
    LinuxSoftwareDependencyCheck check =
        new LinuxSoftwareDependencyCheck(LoggerBuilder.create().build());
    for (String name : new String[] {"", "rm -rf"}) {
      try {
        check.requireProgram(name);
        Assert.fail(name);
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
