/*
 * Linux implementation of UserInformationProvider that finds which other users run processes by
 * scanning /proc. Each numeric directory's status file is parsed into a uid and a program name.
 * Processes with a uid below the configured minimum, ignored programs and ignored users are
 * dropped, and uids are turned into names through a day-long cache filled by a getent-based
 * loader. The scan is the InstanceProvider of a OneValueCache built with a 30-second interval (1
 * ms in the package-private constructor), and getActiveUsers, getActivePrograms and
 * isOtherUserLoggedIn all read through it.
 */
package org.meldevio.verifiercloud.global.util.system.linux;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.dependencies.SoftwareDependencyRegistry;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.global.util.system.UnexpectedFileFormatException;
import org.meldevio.verifiercloud.global.util.system.UserInformationProvider;
import org.meldevio.verifiercloud.global.util.system.cache.InstanceProvider;
import org.meldevio.verifiercloud.global.util.system.cache.OneValueCache;
import org.meldevio.verifiercloud.global.util.system.linux.processes.GetentUidToUsernameCallable;
import org.meldevio.verifiercloud.global.util.system.linux.processes.ProcessInformation;
import org.meldevio.verifiercloud.global.util.system.linux.processes.UsersPrograms;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * As a Guice singleton, all injections share one uid cache and one result cache.
 */
@Singleton
public class LinuxUserInformationProvider implements UserInformationProvider {

  private final Logger logger;

  private static final Path PROC_PATH = Paths.get("/proc");
  private static final ImmutableSet<String> REQUIRED_PROGRAMS = ImmutableSet.of("getent");
  /**
   * Matches names made only of digits, with an optional leading and trailing slash, e.g. "1234" or
   * "/1234/". Names such as "self" or "12a" do not match.
   */
  private static final Pattern NUMERIC_PATH_PATTERN = Pattern.compile("[/]?[0-9]+[/]?");

  private final LoadingCache<Integer, String> uidCache;
  /**
   * Under the injected constructor this also holds the current user, so processes that resolve to
   * the service's own user name are skipped.
   */
  private final ImmutableSet<String> ignoredUsers;
  private final ImmutableSet<String> ignoredPrograms;
  /**
   * Processes whose uid is below this value are skipped; with 1000, for example, root (uid 0) is
   * never looked up.
   */
  private final int minHumanUid;

  private final OneValueCache<UsersPrograms, SystemEnvironmentException> resultCache;

  @Inject
  public LinuxUserInformationProvider(
      final SystemInformationProvider systemInfoProvider,
      final SoftwareDependencyRegistry dependencyCheck,
      final Logger logger,
      @Named("ignored-users") final ImmutableSet<String> ignoredUsers,
      @Named("ignored-programs") final ImmutableSet<String> ignoredPrograms,
      @Named("min-human-uid") final int minHumanUid) {
    this.logger = logger;
    // Copies the configured names and adds the current user; a name that is already present is
    // kept only once by the set.
    this.ignoredUsers = new ImmutableSet.Builder<String>()
      .addAll(ignoredUsers)
      .add(systemInfoProvider.getUsername()).build();
    this.ignoredPrograms = ignoredPrograms;
    this.minHumanUid = minHumanUid;
    // Declares that getent is required; what happens to that requirement depends on the bound
    // dependency check.
    dependencyCheck.requirePrograms(REQUIRED_PROGRAMS);

    // A successfully loaded name is reused for one day after it was written; there is no size
    // bound, so entries leave only by expiry.
    uidCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.DAYS)
        .build(new GetentUidToUsernameCallable(logger));

    resultCache = new OneValueCache<UsersPrograms, SystemEnvironmentException>(
        TimeInterval.seconds(30),
        new InstanceProvider<UsersPrograms, SystemEnvironmentException>() {
          @Override
          public UsersPrograms getInstance() throws SystemEnvironmentException {
            return currentProcesses();
          }
        });
  }

  /**
   * Package-private constructor that takes the loader and the ignored users exactly as given. It
   * does not add the current user, does not register getent, and uses a 1 ms result interval
   * instead of 30 seconds.
   */
  LinuxUserInformationProvider(
      final Logger logger,
      final CacheLoader<? super Integer, String> cacheLoader,
      final ImmutableSet<String> ignoredUsers,
      final ImmutableSet<String> ignoredPrograms,
      final int minHumanUid) {

    this.logger = logger;
    this.ignoredUsers = ignoredUsers;
    this.ignoredPrograms = ignoredPrograms;
    this.minHumanUid = minHumanUid;

    uidCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.DAYS)
        .build(cacheLoader);

    resultCache = new OneValueCache<UsersPrograms, SystemEnvironmentException>(
        TimeInterval.milliseconds(1),
        new InstanceProvider<UsersPrograms, SystemEnvironmentException>() {
          @Override
          public UsersPrograms getInstance() throws SystemEnvironmentException {
            return currentProcesses();
          }
        });
  }

  private static boolean isNumeric(final String name) {
    return NUMERIC_PATH_PATTERN.matcher(name).matches();
  }

  @VisibleForTesting
  UsersPrograms getActiveUsers(final DirectoryStream<Path> directoryStream) {
    ImmutableSet.Builder<String> activeUsers = new ImmutableSet.Builder<>();
    ImmutableSet.Builder<String> activePrograms = new ImmutableSet.Builder<>();
    for (Path path : directoryStream) {
      // Keeps only real directories with numeric names. Symlinks are not followed, so an entry
      // like /proc/self is skipped as a non-directory.
      if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) || !isNumeric(path.getFileName().toString())) {
        continue;
      }
      ProcessInformation procInfo;
      try {
        // A process can exit between listing and reading, so a read or parse failure is only
        // logged at FINE and that entry is skipped.
        procInfo = ProcessInformation.parseProcStatusFile(
            Files.readAllLines(path.resolve("status"), Charset.defaultCharset()));
      } catch (UnexpectedFileFormatException | IOException e) {
        logger.logf(Level.FINE, "Cannot get status of process in %s.", path);
        continue;
      }
      Integer uid = procInfo.getUserId();
      // This filter runs before the name lookup, so low uids never reach the loader.
      if (uid < minHumanUid) {
        continue;
      }
      String programName = procInfo.getProgramName();
      if (ignoredPrograms.contains(programName)) {
        continue;
      }
      try {
        // For an ignored user, neither the name nor the program is added.
        String username = uidCache.get(uid);
        if (!ignoredUsers.contains(username)) {
          activeUsers.add(username);
          activePrograms.add(programName);
        }
      } catch (ExecutionException e) {
        // continue anyway, putting the uid in if the username cannot be resolved, but log the error
        logger.logf(Level.WARNING, "Cannot get username for uid %d.", uid);
        // Only the uid string is recorded. The program name is not added, and the uid string is
        // not checked against ignoredUsers.
        activeUsers.add(uid.toString());
      }
    }
    return new UsersPrograms(activeUsers.build(), activePrograms.build());
  }

  @Override
  public ImmutableSet<String> getActiveUsers() throws SystemEnvironmentException {
    return resultCache.get().getUsers();
  }

  @Override
  public ImmutableSet<String> getActivePrograms() throws SystemEnvironmentException {
    return resultCache.get().getPrograms();
  }

  private UsersPrograms currentProcesses() throws SystemEnvironmentException {
    // The stream is closed by try-with-resources after the scan. A failure to open /proc becomes a
    // SystemEnvironmentException that carries only the original message text.
    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(PROC_PATH)) {
      return getActiveUsers(directoryStream);
    } catch (IOException e) {
      throw new SystemEnvironmentException("Could not list process status files in "
          + PROC_PATH + ": " + e.getMessage());
    }
  }

  @Override
  public boolean isOtherUserLoggedIn() throws SystemEnvironmentException {
    // True as soon as any kept process belongs to a non-ignored user or to a uid whose name could
    // not be resolved.
    return !getActiveUsers().isEmpty();
  }
}
