/*
 * Starts one master and one worker for the whole class and drives the client and benchmark modes
 * against them through swapped stdin and stdout. Both services are static, created before the
 * first test and stopped after the last, so every test's runs share them. The worker registers on
 * the master's worker port while clients use the client port. runClient feeds a scripted input,
 * then polls the captured output for a marker before returning it.
 */
package org.meldevio.verifiercloud;

import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.global.application.ApplicationService;

/**
 * A master and a worker on free loopback ports execute the runs of the interactive client and of
 * the benchmark client under their limits.
 */
public class WorkerRunTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static Path config;
  private static String clientPort;
  private static ApplicationService master;
  private static ApplicationService worker;

  @BeforeClass
  public static void startMasterAndWorker() throws Exception {
    config = tmp.newFolder("config").toPath();
    clientPort = ProgramStartTest.freePort();
    String workerPort = ProgramStartTest.freePort();
    master = ProgramStartTest.start(Modes.MASTER, config, ImmutableMap.of(
        "local-path", tmp.newFolder("store").toString(), "loglevel", "WARNING",
        "client-to-master-port", clientPort, "worker-to-master-port", workerPort));
    worker = ProgramStartTest.start(Modes.WORKER, config,
        ImmutableMap.of("master", "localhost", "master-port", workerPort, "loglevel", "WARNING"));
  }

  @AfterClass
  public static void stop() {
    // The worker is stopped before the master it is connected to.
    worker.stop();
    master.stop();
  }

  /** Starts a client mode with the given stdin and returns what it printed. */
  private static String runClient(Modes mode, String stdin, String until) throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setIn(new ByteArrayInputStream(stdin.getBytes(Charsets.UTF_8)));
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    try {
      // The client starts with stdin and stdout already replaced, so it reads the script and
      // prints into buffer.
      ProgramStartTest.start(mode, config,
          ImmutableMap.of("master", "localhost", "master-port", clientPort));
      // Polls every 100 ms for at most 600 rounds, about 60 seconds; an empty until is contained
      // in any output, so the loop then ends at once.
      for (int i = 0; i < 600 && !buffer.toString("UTF-8").contains(until); i++) {
        Thread.sleep(100);
      }
    } finally {
      // Restored in finally so a failing start does not leave later tests reading the script or
      // printing into the buffer.
      System.setIn(in);
      System.setOut(out);
    }
    return buffer.toString("UTF-8");
  }

  @Test
  public void interactiveClientRunsWcAndPrintsItsResult() throws Exception {
    File input = tmp.newFile("words.txt");
    Files.write("one two three\n", input, Charsets.UTF_8);
    String printed = runClient(Modes.CLIENT,
        "auth user\nrun wc " + input + "\nresults verbose\nexit\n", "Quitting");
    assertTrue(printed, printed.contains("Received all results."));
    // wc of "one two three\n" gives 1 line, 3 words and 14 bytes: 13 characters plus the newline.
    assertTrue(printed, printed.matches("(?s).*Run: wc words.txt\\s+1\\s+3\\s+14 words.txt.*"));
  }

  @Test(timeout = 120000)
  public void benchmarkWritesEachRunsOutputAndStopsRunsAtTheirLimits() throws Exception {
    File base = tmp.newFolder("bench");
    File tool = new File(base, "tool");
    Files.write("#!/bin/sh\necho made > made.txt\ngrep Cpus_allowed_list /proc/self/status\n",
        tool, Charsets.UTF_8);
    tool.setExecutable(true);
    File input = new File(base, "input");
    Files.write("x", input, Charsets.UTF_8);
    File results = new File(base, "results");
    results.mkdir();
    // Header as InputParser reads it: tool path; base, results and executing directory; 100 MB and
    // 1 core; pattern *.txt; then 6, the number of lines that follow, two for each of three runs.
    // spin differs from the first run only in its second number and mem only in its third, and
    // they are expected to end for cputime and memory.
    String job = tool + "\n" + base + "\t" + results + "\t" + base + "\n100\t1\n*.txt\n6\n"
        + "1\t60\t100\n./tool\t" + results + "/run.log\t" + input + "\n"
        + "1\t1\t100\nwhile :; do :; done\t" + results + "/spin.log\t" + input + "\n"
        + "1\t60\t20\npython -c 'bytearray(100000000)'\t" + results + "/mem.log\t" + input + "\n";
    // the benchmark client returns from its start when all results are written
    runClient(Modes.BENCHMARK, job, "");

    String log = Files.toString(new File(results, "run.log"), Charsets.UTF_8);
    // The log must hold only the Cpus_allowed_list line with a single number, not a list or range.
    assertTrue(log, log.matches("Cpus_allowed_list:\\s+\\d+\\s*"));
    // made.txt matches *.txt and is expected under run.files beside the log.
    assertTrue(new File(results, "run.files/made.txt").isFile());
    String data = Files.toString(new File(results, "run.log.data"), Charsets.UTF_8);
    assertTrue(data, data.contains("exitcode=0\n") && data.contains("walltime="));
    data = Files.toString(new File(results, "spin.log.data"), Charsets.UTF_8);
    assertTrue(data, data.contains("exitcode=9\n") && data.contains("terminationreason=cputime"));
    data = Files.toString(new File(results, "mem.log.data"), Charsets.UTF_8);
    assertTrue(data, data.contains("exitcode=9\n") && data.contains("terminationreason=memory"));
  }
}
