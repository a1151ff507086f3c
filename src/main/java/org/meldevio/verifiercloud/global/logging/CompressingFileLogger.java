package org.meldevio.verifiercloud.global.logging;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

/*
 * Logger for vcloud that directly compresses all log statements to a gzip file
 */
public class CompressingFileLogger extends PrintStreamLogger {

  private static final String LOG_FILE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

  CompressingFileLogger(Path logFile, Level logLevel) throws IOException {
    super(getPrintStream(logFile), logLevel);
  }

  /**
   * The argument is a directory, and the file name is generated inside it.
   */
  private static PrintStream getPrintStream(Path logDir) throws IOException {
    /*
     * We always use UTF-8 output encoding irrespective of system settings,
     * and enable auto-flush.
     */
    return new PrintStream(new GZIPOutputStream(Files.newOutputStream(getLogFile(logDir), StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW), true),
        true, "UTF-8");
  }

  // Create unique file for each execution of vcloud
  private static Path getLogFile(Path logDir) throws IOException {
    Files.createDirectories(logDir);
    SimpleDateFormat sdf = new SimpleDateFormat(LOG_FILE_TIME_FORMAT);
    String formatedDate = sdf.format(new Date());
    return logDir.resolve("Vcloud_" + formatedDate + ".log.gz");
  }
}
