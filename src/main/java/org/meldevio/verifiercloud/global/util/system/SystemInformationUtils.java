package org.meldevio.verifiercloud.global.util.system;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class SystemInformationUtils {
  private SystemInformationUtils() {
    // noop
  }

  /**
   * Location of the code source holding this class, either the jar file or the classes directory.
   * getPath keeps URL encoding, so a space stays "%20".
   */
  public static Path getLocalProgramFile() {
    return Paths.get(
        SystemInformationUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath());
  }

  /**
   * Directory containing that jar or classes directory.
   */
  public static Path getWorkingDir() {
    return getLocalProgramFile().getParent();
  }
}
