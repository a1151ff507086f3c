/*
 * Checks WorkingDirectoryCleanup on a temporary folder whose file ages are set through
 * modification times. cleanUpOldFiles must delete old .log files directly under the root and old
 * tmp_ directories with their contents. It returns the number of bytes freed.
 */
package org.meldevio.verifiercloud.worker.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class WorkingDirectoryCleanupTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the given number of zero bytes, creating any missing parent directories, then backdates
   * the file.
   */
  private Path file(String relative, int size, TimeInterval age) throws Exception {
    Path file = tmp.getRoot().toPath().resolve(relative);
    Files.createDirectories(file.getParent());
    Files.write(file, new byte[size]);
    setAge(file, age);
    return file;
  }

  /**
   * Age is measured backward from the current wall clock through the modification time.
   */
  private static void setAge(Path path, TimeInterval age) throws Exception {
    Files.setLastModifiedTime(path,
        FileTime.fromMillis(System.currentTimeMillis() - age.toMilliseconds()));
  }

  @Test
  public void deletesOnlyOldTopLevelLogsAndTempDirectories() throws Exception {
    // Logs aged 31 days are old and logs aged 29 days are kept, so the log limit lies between the
    // two.
    TimeInterval oldForLogs = TimeInterval.days(31);
    // One minute past the class's own temp-folder limit marks a directory as old.
    TimeInterval oldForTemp =
        TimeInterval.sum(WorkingDirectoryCleanup.MAX_AGE_TEMP_FOLDERS, TimeInterval.minutes(1));
    Path oldLog = file("old.log", 100, oldForLogs);
    Path newLog = file("new.log", 10, TimeInterval.days(29));
    Path oldOther = file("old.txt", 10, oldForLogs);
    Path nestedLog = file("keep/nested.log", 10, oldForLogs);
    file("tmp_1/a/out.txt", 40, oldForTemp);
    Path oldTemp = tmp.getRoot().toPath().resolve("tmp_1");
    // Creating a/out.txt inside tmp_1 touches the directory's time, so tmp_1 is backdated only
    // afterwards. The same holds for tmp_2 and files below.
    setAge(oldTemp, oldForTemp);
    Path youngTemp = file("tmp_2/in.c", 10, TimeInterval.days(1)).getParent();
    setAge(youngTemp, TimeInterval.days(1));
    Path oldNonTemp = file("files/x", 10, oldForTemp).getParent();
    setAge(oldNonTemp, oldForTemp);

    MemoryUnit freed =
        new WorkingDirectoryCleanup(tmp.getRoot().toPath(), new MemoryLogger()).cleanUpOldFiles();

    // 140 is the 100 bytes of old.log plus the 40 bytes inside tmp_1.
    assertEquals(MemoryUnit.bytes(140), freed);
    assertFalse(Files.exists(oldLog));
    assertFalse(Files.exists(oldTemp));
    // These stay: new.log is too young, old.txt is not a log, nested.log is not at the top level,
    // tmp_2 is young, and files lacks the tmp_ prefix.
    for (Path kept : new Path[] {newLog, oldOther, nestedLog, youngTemp, oldNonTemp}) {
      assertTrue(kept.toString(), Files.exists(kept));
    }
  }
}
