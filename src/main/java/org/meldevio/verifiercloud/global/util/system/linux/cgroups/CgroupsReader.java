/*
 * Reads the current process's cgroup limits from the Linux proc filesystem and checks cgroup
 * availability by running a bundled Python script. Both public limit readers go through
 * getCgroupPath. It finds the subsystem's mount point in /proc/mounts, finds this process's cgroup
 * path for that subsystem in /proc/self/cgroup, and appends a control file name. A missing mount,
 * cgroup or control file gives absent rather than an error, while I/O failures become
 * SystemEnvironmentException. The availability check copies the script and its package into a
 * temporary directory, runs python there and parses its standard output as a boolean.
 */
package org.meldevio.verifiercloud.global.util.system.linux.cgroups;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;
import com.google.common.primitives.UnsignedLongs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationUtils;
import org.meldevio.verifiercloud.global.util.system.UnexpectedFileFormatException;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class CgroupsReader {

  /**
   * Python's -B flag stops the interpreter writing .pyc files into the temporary directory that is
   * deleted afterwards.
   */
  private static final String NO_BYTE_CODE = "-B";
  private static final String CGROUPS_CHECK_DIR = "_cgroupsCheck_";
  private static final String CGROUPS_CHECKER = "isCgroupsAvailable.py";
  /**
   * Each entry is both the system class-path resource name and the relative target path, so the
   * benchmark package lands next to the script.
   */
  private static final List<String> CGROUPS_CHECKER_FILES = ImmutableList.of(
      CGROUPS_CHECKER,
      "benchmark/__init__.py",
      "benchmark/cgroups.py",
      "benchmark/util.py"
  );

  private static final String CGROUPS_CPUSET = "cpuset";
  private static final String CGROUPS_MEMORY = "memory";

  /**
   * Group 1 is the mount point and group 2 the option list of a cgroup-type mount. For example,
   * "cgroup /sys/fs/cgroup/memory cgroup rw,nosuid,memory 0 0" gives "/sys/fs/cgroup/memory" and
   * "rw,nosuid,memory".
   */
  private static final Pattern CGROUP_MOUNTPOINT = Pattern.compile("^\\S+ (\\S+) cgroup (\\S+) .*");

  private final Logger logger;

  public CgroupsReader(Logger logger) {
    this.logger = Preconditions.checkNotNull(logger);
  }

  /**
   * Returns the cpuset.cpus line as is, such as "0-3,8", without parsing the CPU ranges.
   */
  public Optional<String> getCgroupProcessorLimitations() throws SystemEnvironmentException {
    Optional<Path> activeProcessorsFile = getCgroupPath(CGROUPS_CPUSET, "cpuset.cpus");
    if (!activeProcessorsFile.isPresent()) {
      return Optional.absent();
    }

    List<String> allLines;
    try {
      allLines = Files.readAllLines(activeProcessorsFile.get(), Charset.defaultCharset());
    } catch (IOException e) {
      throw new SystemEnvironmentException(e);
    }

    // An empty file also fails here, because exactly one line is required.
    if (allLines.size() != 1) {
      throw new UnexpectedFileFormatException(
          activeProcessorsFile.get() + " has " + allLines.size() + " lines instead of one.");
    }

    return Optional.of(allLines.get(0));
  }

  public Optional<MemoryUnit> getCgroupMemoryLimit() throws SystemEnvironmentException {
    Optional<Path> memoryLimitFile = getCgroupPath(CGROUPS_MEMORY, "memory.limit_in_bytes");
    if (!memoryLimitFile.isPresent()) {
      return Optional.absent();
    }

    List<String> allLines;
    try {
      allLines = Files.readAllLines(memoryLimitFile.get(), Charset.defaultCharset());
    } catch (IOException e) {
      throw new SystemEnvironmentException(e);
    }

    if (allLines.size() != 1) {
      throw new UnexpectedFileFormatException(
          memoryLimitFile.get() + " has " + allLines.size() + " lines instead of one.");
    }

    String cgroupLimitString = allLines.get(0);
    try {
      // Values above Long.MAX_VALUE come back as negative longs. For example,
      // "18446744073709551615" decodes to -1, so the check below treats it as no limit.
      long unsignedBytes = UnsignedLongs.decode(cgroupLimitString);
      if (unsignedBytes < 0) {
        logger.logf(
            Level.FINEST,
            "Cgroup memory limit is too large to be represented as long: %s. "
                + "Interpreting as no cgroup memory limit.",
            cgroupLimitString);
        return Optional.absent();
      }
      return Optional.of(MemoryUnit.bytes(unsignedBytes));
    } catch (NumberFormatException e) {
      throw new UnexpectedFileFormatException(cgroupLimitString + " is not a valid byte limit.");
    }
  }

  private Optional<Path> getCgroupPath(String cgroupName, String informationFileName)
      throws SystemEnvironmentException {

    final Level logLevel = Level.ALL;

    Path cgroupMountpoint;
    try {
      Optional<Path> mountpoint = findCgroupMountpoint(cgroupName);
      if (!mountpoint.isPresent()) {
        logger.logf(logLevel, "No cgroup mountpoint for subsystem %s found", cgroupName);
        return Optional.absent();
      }
      cgroupMountpoint = mountpoint.get();
    } catch (IOException e) {
      throw new SystemEnvironmentException(e);
    }

    String ownCgroupPath;
    try {
      Optional<String> cgroupPath = findOwnCgroup(cgroupName);
      if (!cgroupPath.isPresent()) {
        logger.logf(logLevel, "No path for subsystem %s found", cgroupName);
        return Optional.absent();
      }
      ownCgroupPath = cgroupPath.get();
    } catch (IOException e) {
      throw new SystemEnvironmentException(e);
    }

    // Paths from /proc/self/cgroup are absolute within the hierarchy, and resolving an absolute
    // string would discard the mount point. For example, "/" becomes "", which resolves to the
    // mount point itself, giving /sys/fs/cgroup/memory/memory.limit_in_bytes.
    if (ownCgroupPath.charAt(0) == '/') {
      ownCgroupPath = ownCgroupPath.substring(1);
    }

    // Despite its name, this holds whichever control file was requested, memory or cpuset.
    Path activeProcessorsFile = cgroupMountpoint.resolve(ownCgroupPath).resolve(informationFileName);

    if (!Files.exists(activeProcessorsFile)) {
      logger.logf(logLevel, "File %s with processor restrictions does not exist.", activeProcessorsFile);
      return Optional.absent();
    }

    return Optional.of(activeProcessorsFile);
  }

  /**
   * Returns the first mount whose options include the subsystem, so later mounts of the same
   * subsystem are ignored.
   */
  private Optional<Path> findCgroupMountpoint(String subsystem) throws IOException {
    for (String mount : Files.readAllLines(Paths.get("/proc/mounts"), Charset.defaultCharset())) {
      Matcher matcher = CGROUP_MOUNTPOINT.matcher(mount);
      if (matcher.matches()) {
        String options = matcher.group(2);
        // Options are compared as whole comma-separated items, so "cpuset" does not match an
        // option list such as "cpu,cpuacct".
        if (FluentIterable.from(Splitter.on(',').split(options)).contains(subsystem)) {
          String path = matcher.group(1);
          return Optional.of(Paths.get(path));
        }
      }
    }
    return Optional.absent();
  }
/**@param subsystem The subsystem name to search for.
* @return The path inside the cgroup hierarchy.
*/
  private Optional<String>  findOwnCgroup(String subsystem) throws IOException {
    for (String cgroup : Files.readAllLines(Paths.get("/proc/self/cgroup"), Charset.defaultCharset())) {
      // Lines look like "4:memory:/user.slice": field 1 is the comma-separated controller list and
      // field 2 is the path.
      String[] ownCgroup = cgroup.trim().split(":");
      if (FluentIterable.from(Splitter.on(',').split(ownCgroup[1])).contains(subsystem)) {
        return Optional.of(ownCgroup[2]);
      }
    }
    // Logged as a warning because callers only get here after a mount for the subsystem was found.
    logger.logf(Level.WARNING, "Could not identify my cgroup for subsystem %s although it should be there", subsystem);
    return Optional.absent();
  }

  public boolean isCgroupsAvailable() throws SystemEnvironmentException {
    try {
      String resultString = checkCgroups();
      if (resultString.isEmpty()) {
        logger.logf(Level.FINER, "Cgroups check gave no result");
      } else {
        logger.logf(Level.FINER, "Result of Cgroups check: %s", resultString);
      }

      // parseBoolean gives true only for "true", ignoring case. Empty output, an error message or
      // output cut short by an interrupt all count as unavailable.
      return Boolean.parseBoolean(resultString);
    } catch (IOException e) {
      throw new SystemEnvironmentException(e);
    }
  }

/**@return The result of the Cgroups check run.
  */
  private String checkCgroups() throws IOException {
    // A fresh directory under the working directory is used for each run, and the finally block
    // removes it whatever happens.
    Path baseDir = Files.createTempDirectory(SystemInformationUtils.getWorkingDir(), CGROUPS_CHECK_DIR);

    try {
      for (String pathString : CGROUPS_CHECKER_FILES) {
        Path targetPath = baseDir.resolve(pathString);
        Files.createDirectories(targetPath.getParent());
        try (InputStream inputStream = ClassLoader.getSystemResourceAsStream(pathString)) {
          Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
      }

      // The working directory is set to baseDir so the relative script name and its benchmark
      // package resolve there.
      ProcessBuilder processBuilder = new ProcessBuilder("python", NO_BYTE_CODE, CGROUPS_CHECKER)
          .directory(baseDir.toFile());

      Process process = processBuilder.start();

      try (Reader stderr = new InputStreamReader(process.getErrorStream(), Charsets.UTF_8)) {
        try (Reader stdout = new InputStreamReader(process.getInputStream(), Charsets.UTF_8)) {
          try {
            // Both streams are read only after the process exits or the wait is interrupted.
            int result = process.waitFor();
            logger.logf(Level.ALL, "Return code of Cgroups check is %d", result);
          } catch (InterruptedException e) {
            // On interrupt, the process is killed and the thread's interrupt flag is restored for
            // callers. Whatever output exists is still read and returned.
            process.destroy();
            Thread.currentThread().interrupt();
            logger.logf(Level.FINER, "Interrupting Cgroups check");
          }

          // Trimming removes the trailing newline, which would otherwise make parseBoolean return
          // false.
          String resultString = CharStreams.toString(stdout).trim();
          String errOutput = CharStreams.toString(stderr).trim();
          if (!errOutput.isEmpty()) {
            logger.logf(Level.SEVERE, "Error during Cgroups check: \n%s", errOutput);
          }

          return resultString;
        }
      }
    } finally {
      FileUtils.deleteDirectory(baseDir, logger);
    }
  }
}
