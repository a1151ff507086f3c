/*
 * Checks how LinuxUserInformationProvider decides which users and programs count as active. One
 * test uses a proc-like temporary directory with a fixed uid lookup, the other uses this machine
 * with the getent-based lookup. getActiveUsers walks the given directory stream, reads each
 * process's status file, maps the uid to a name through the loader, and leaves out entries
 * according to the ignored users, the ignored programs and the uid limit given to the constructor.
 */
package org.meldevio.verifiercloud.global.util.system.linux;

import com.google.common.base.Charsets;
import com.google.common.base.StandardSystemProperty;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.linux.processes.GetentUidToUsernameCallable;
import org.meldevio.verifiercloud.global.util.system.linux.processes.UsersPrograms;

public class LinuxUserInformationProviderTest {

  private final Logger logger = LoggerBuilder.create().build();

  /**
   * Writes a minimal status file with Name, State and a Uid line that repeats the same uid four
   * times (%<d reuses the previous argument).
   */
  private static void process(Path proc, String dir, String name, int uid) throws Exception {
    Path processDir = Files.createDirectories(proc.resolve(dir));
    Files.write(processDir.resolve("status"),
        String.format("Name:\t%s\nState:\tS\nUid:\t%d\t%<d\t%<d\t%<d\n", name, uid)
            .getBytes(Charsets.UTF_8));
  }

  @Test
  public void testWhichProcessesCount() throws Exception {
    final Map<Integer, String> users = ImmutableMap.of(1000, "alice", 1002, "vcloud");
    // Maps the two known uids to names and throws SystemEnvironmentException for any other uid,
    // which exercises the unknown-user path.
    CacheLoader<Integer, String> loader = new CacheLoader<Integer, String>() {
      @Override
      public String load(Integer uid) throws SystemEnvironmentException {
        if (!users.containsKey(uid)) {
          throw new SystemEnvironmentException("no user " + uid);
        }
        return users.get(uid);
      }
    };
    LinuxUserInformationProvider provider = new LinuxUserInformationProvider(
        logger, loader, ImmutableSet.of("vcloud"), ImmutableSet.of("sshd"), 1000);

    Path proc = Files.createTempDirectory("vcloud-test-LinuxUserInformationProviderTest");
    try {
      // Expected fate of each entry: 100 (bash, uid 1000) counts. 101 runs sshd, an ignored
      // program. 102 belongs to the ignored user vcloud. uid 5 in 103 is below the limit of 1000.
      // 104 has an unknown uid. status is not a process number. 105 has no status file. 106 links
      // to 100 and adds nothing new to the sets.
      process(proc, "100", "bash", 1000);
      process(proc, "101", "sshd", 1000);
      process(proc, "102", "vim", 1002);
      process(proc, "103", "cron", 5);
      process(proc, "104", "cat", 4242);
      process(proc, "status", "evil", 1000);
      Files.createDirectory(proc.resolve("105"));
      Files.createSymbolicLink(proc.resolve("106"), proc.resolve("100"));

      UsersPrograms result;
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(proc)) {
        result = provider.getActiveUsers(stream);
      }
      // An unknown uid counts as a user by its number, without its program.
      Assert.assertEquals(ImmutableSet.of("alice", "4242"), result.getUsers());
      Assert.assertEquals(ImmutableSet.of("bash"), result.getPrograms());
    } finally {
      FileUtils.deleteDirectory(proc, logger);
    }
  }

  @Test
  public void testThisMachine() throws Exception {
    String me = StandardSystemProperty.USER_NAME.value();
    LinuxUserInformationProvider provider = new LinuxUserInformationProvider(
        logger, new GetentUidToUsernameCallable(logger), ImmutableSet.<String>of(),
        ImmutableSet.<String>of(), 0);
    // With nothing ignored and a uid limit of 0, the test's own user and its java process are
    // seen. That user then counts as another user being logged in.
    Assert.assertTrue(provider.getActiveUsers().contains(me));
    Assert.assertTrue(provider.getActivePrograms().contains("java"));
    Assert.assertTrue(provider.isOtherUserLoggedIn());

    // Listing the current user as ignored removes it from the active users.
    provider = new LinuxUserInformationProvider(logger, new GetentUidToUsernameCallable(logger),
        ImmutableSet.of(me), ImmutableSet.<String>of(), 0);
    Assert.assertFalse(provider.getActiveUsers().contains(me));
  }
}
