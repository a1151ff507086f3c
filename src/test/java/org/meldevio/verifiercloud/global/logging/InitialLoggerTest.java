/*
 * Checks that InitialLogger, obtained from LoggerBuilder, buffers entries at every level until an
 * actual logger is injected. On injection it replays the buffer through that logger's level
 * filter, keeping each entry's original time. Entries logged after injection go straight to the
 * actual logger.
 */
package org.meldevio.verifiercloud.global.logging;

import com.google.common.base.Charsets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.FileUtils;

public class InitialLoggerTest {

  @Test
  public void testBufferedEntriesAreReplayedThroughTheLevelOfTheActualLogger() throws Exception {
    InitialLogger logger = LoggerBuilder.createInitialLogger();
    // Before injection every level is accepted, so no early entry is dropped.
    Assert.assertTrue(logger.wouldLog(Level.FINEST));
    logger.log(Level.WARNING, new Date(0), "early warning", null);
    logger.logf(Level.FINE, "early detail %d", 1);

    Path logDir = Files.createTempDirectory("vcloud-test-InitialLoggerTest");
    try {
      // The file logger is set to INFO, so on replay the WARNING passes and the FINE entry is
      // dropped.
      LoggerBuilder.create().logToFile(logDir, Level.INFO).injectInto(logger);
      Assert.assertFalse(logger.wouldLog(Level.FINE));
      logger.logf(Level.FINE, "late detail %d", 2);
      logger.logf(Level.SEVERE, "late error %d", 3);
      logger.close();

      Path logFile = FileUtils.recursiveFileList(logDir).get(0);
      List<String> lines = Files.readAllLines(logFile, Charsets.UTF_8);
      // Two lines remain, the early warning and the late error; both FINE entries fall below INFO.
      Assert.assertEquals(2, lines.size());
      // The buffered entry keeps the time at which it was logged.
      Assert.assertEquals(Logger.formatLog(new Date(0), "early warning"), lines.get(0));
      Assert.assertTrue(lines.get(1), lines.get(1).endsWith(": late error 3"));
    } finally {
      // The log directory is removed even when an assertion fails, using a plain logger.
      FileUtils.deleteDirectory(logDir, LoggerBuilder.create().build());
    }
  }

  @Test
  public void testEntriesAfterInjectionGoToTheActualLogger() {
    InitialLogger logger = LoggerBuilder.createInitialLogger();
    logger.logf(Level.INFO, "before");
    MemoryLogger memoryLogger = new MemoryLogger();
    // Injection replays the buffered INFO entry into the memory logger.
    logger.setActualLogger(memoryLogger);
    logger.logf(Level.CONFIG, "after %s", "injection");
    List<String> logs = memoryLogger.getLogs(Level.ALL);
    Assert.assertEquals(2, logs.size());
    Assert.assertTrue(logs.get(0).endsWith(": before"));
    Assert.assertTrue(logs.get(1).endsWith(": after injection"));
    // Only the INFO entry is counted at INFO, because CONFIG lies below it.
    Assert.assertEquals(1, memoryLogger.getLogs(Level.INFO).size());
  }
}
