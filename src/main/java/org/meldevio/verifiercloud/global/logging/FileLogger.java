package org.meldevio.verifiercloud.global.logging;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/*
 * Logger for vcloud that logs all statements to flat file
 */
public class FileLogger extends PrintStreamLogger {

  private static final String LOG_FILE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

  /**
   * The path is a directory, and a new file named with a millisecond timestamp is created in it.
   * CREATE_NEW makes construction fail rather than append when that name exists.
   */
  FileLogger(Path logFile, Level logLevel) throws IOException {
    // We always use UTF-8 output encoding irrespective of system settings.
    super(
        new PrintStream(Files.newOutputStream(getLogFile(logFile), StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW),
            false, "UTF-8"), logLevel);
  }

  // Create unique file for each execution of vcloud
  private static Path getLogFile(Path logDir) throws IOException {
    Files.createDirectories(logDir);
    SimpleDateFormat sdf = new SimpleDateFormat(LOG_FILE_TIME_FORMAT);
    String formatedDate = sdf.format(new Date());
    return logDir.resolve("Vcloud_" + formatedDate + ".log");
  }

}
