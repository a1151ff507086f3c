package org.meldevio.verifiercloud.global.util.system;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class SystemInformationUtils {
  private SystemInformationUtils() {
    // noop
  }

  /**
   * Location of the code source holding this class, either the jar file or the classes directory.
   * The location URL is converted through its URI, so escapes such as "%20" are decoded.
   */
  public static Path getLocalProgramFile() {
    URL location = SystemInformationUtils.class.getProtectionDomain().getCodeSource().getLocation();
    try {
      return Paths.get(location.toURI());
    } catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException e) {
      return Paths.get(location.getPath());
    }
  }

  /**
   * Directory containing that jar or classes directory.
   */
  public static Path getWorkingDir() {
    return getLocalProgramFile().getParent();
  }
}
