/*
 * Stores crash reports sent by workers as files in a workerCrashReports directory below the
 * injected local path, one file per report, named after the worker and the current time to the
 * millisecond. An IOException is only logged, so a failed write never reaches the caller.
 */
package org.meldevio.verifiercloud.master.workerside;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class WorkerCrashReportWriter {

  private static final String CRASH_REPORT_DIR_NAME = "workerCrashReports";

  private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
  private final Path reportDir;

  private final Logger logger;

  @Inject
  public WorkerCrashReportWriter(@Named("local-path") final Path localPath,
                                 final Logger logger) {
    this.logger = logger;
    this.reportDir = localPath.resolve(CRASH_REPORT_DIR_NAME);
  }

  public void write(final WorkerAbstraction worker, final FileContent crashReport) {
    logger.logf(Level.WARNING, "Received a crash report from %s.", worker);
    try {
      // Runs on every write, so a directory deleted in the meantime is created again.
      Files.createDirectories(reportDir);

      // Slashes and backslashes in the worker's name are replaced by underscores so that the name
      // cannot create subdirectories; for example, Worker[a/b] becomes Worker[a_b].
      Path file = reportDir.resolve(toFileName(worker.toString() + "-" + timeFormat.format(new Date())));

      // Two reports from the same worker within the same millisecond would collide, so underscores
      // are appended until the name is free: the second report gets one trailing underscore, the
      // third two.
      while (Files.exists(file)) {
        //we add underscores to make the file unique
        file = reportDir.resolve(file.getFileName() + "_");
      }

      crashReport.writeToPath(file);
    } catch (IOException e) {
      //we only want to put an error message into the log
      logger.logf(Level.WARNING, e, "IOException while writing a worker crash report: %s", e.getMessage());
    }
  }

  private static String toFileName(final String name) {
    return name.replace('/', '_').replace('\\', '_');
  }
}
