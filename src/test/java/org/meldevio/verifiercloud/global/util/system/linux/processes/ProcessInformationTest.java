/*
 * Tests parsing of a process status file into program name and user id, first on the test's own
 * process and then on fixed lines. Every list in the incomplete cases must be rejected with
 * UnexpectedFileFormatException.
 */
package org.meldevio.verifiercloud.global.util.system.linux.processes;

import com.google.common.collect.ImmutableList;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.system.UnexpectedFileFormatException;

public class ProcessInformationTest {

  @Test
  public void testOwnProcess() throws Exception {
    // /proc/self is the running JVM, whose program name is java. Its uid comes from the unix
    // attribute view.
    Path self = Paths.get("/proc/self");
    ProcessInformation info = ProcessInformation.parseProcStatusFile(
        Files.readAllLines(self.resolve("status"), Charset.defaultCharset()));
    Assert.assertEquals("java", info.getProgramName());
    Assert.assertEquals(Files.getAttribute(self, "unix:uid"), info.getUserId());
  }

  @Test
  public void testRealUidIsTaken() throws Exception {
    // The Uid line lists the real, effective, saved and file system uid. With real 1001 and the
    // others 0, the result is 1001.
    ProcessInformation info = ProcessInformation.parseProcStatusFile(ImmutableList.of(
        "Name:\tcpachecker", "State:\tS (sleeping)", "Uid:\t1001\t0\t0\t0", "Gid:\t100\t100"));
    Assert.assertEquals("cpachecker", info.getProgramName());
    Assert.assertEquals(1001, info.getUserId());
  }

  @Test
  public void testIncompleteStatus() {
    // The rejected inputs are: Uid before Name, a name containing a space, and no Uid line at all.
    List<List<String>> incomplete = ImmutableList.<List<String>>of(
        ImmutableList.of("Uid:\t1000\t1000\t1000\t1000", "Name:\tlate"),
        ImmutableList.of("Name:\tWeb Content", "Uid:\t1000\t1000\t1000\t1000"),
        ImmutableList.of("Name:\tbash"));
    for (List<String> lines : incomplete) {
      try {
        ProcessInformation.parseProcStatusFile(lines);
        Assert.fail(lines.toString());
      } catch (UnexpectedFileFormatException expected) {
      }
    }
  }
}
