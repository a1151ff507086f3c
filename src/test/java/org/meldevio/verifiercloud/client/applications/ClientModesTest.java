/*
 * Each test gets a fresh master in its own configuration folder and runs client modes against it
 * as the program starts them, capturing what they print through printedBy. Tests that need runs
 * executed start a worker on the master's worker port and stop it in finally; the others rely on
 * the master alone. interactive scripts the shell through stdin and waits for its closing message,
 * while cpachecker passes fixed named arguments plus the test's own and two positional ones.
 */
package org.meldevio.verifiercloud.client.applications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.meldevio.verifiercloud.ProgramStartTest.freePort;
import static org.meldevio.verifiercloud.ProgramStartTest.start;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.Modes;
import org.meldevio.verifiercloud.global.application.ApplicationService;

/**
 * The client modes (infoclient, cpachecker, client) against a master started as the program
 * starts it. The cpachecker mode uses the verifier stand-in in stubs/test-input.
 */
public class ClientModesTest {

  /**
   * Relative path, so the tests must run with the project root as working directory.
   */
  private static final Path PROGRAMS = Paths.get("stubs/test-input/programs");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Path config;
  private String clientPort;
  private String workerPort;
  private ApplicationService master;

  @Before
  public void startMaster() throws Exception {
    config = tmp.newFolder("config").toPath();
    clientPort = freePort();
    // workerPort is assigned inside the map so startWorker can later point a worker at the same
    // port.
    master = start(Modes.MASTER, config, ImmutableMap.of(
        "local-path", tmp.newFolder("store").toString(),
        "client-to-master-port", clientPort, "worker-to-master-port", workerPort = freePort()));
  }

  @After
  public void stopMaster() {
    master.stop();
  }

  @Test
  public void infoClientWritesHtmlPage() throws Exception {
    Path page = tmp.getRoot().toPath().resolve("info.html");
    start(Modes.INFOCLIENT, config, ImmutableMap.of("master", "localhost", "master-port", clientPort,
        "format", "HTML", "output", page.toString()));
    String html = new String(Files.readAllBytes(page), Charsets.UTF_8);
    // No worker has been started, so the page reports none; the second check fails if any %name%
    // placeholder was left unreplaced.
    assertTrue(html, html.contains("0 total, 0 connected"));
    assertFalse(html, Pattern.compile("%\\w+%").matcher(html).find());
  }

  @Test
  public void cpacheckerModeWritesTheVerifierOutput() throws Exception {
    ApplicationService worker = startWorker();
    try {
      cpachecker("reach_error.c", ImmutableMap.<String, String>of());
    } finally {
      worker.stop();
    }
    Path out = tmp.getRoot().toPath().resolve("out");
    String log = new String(Files.readAllBytes(out.resolve("reach_error.c.log")), Charsets.UTF_8);
    assertTrue(log, log.contains("Verification result: FALSE"));
    // Besides the log named after the input, further output is expected under the same output
    // directory.
    assertTrue(Files.isRegularFile(out.resolve("CPAchecker/output/Counterexample.1.txt")));
  }

  @Test
  public void interactiveClientRunsAndShowsResults() throws Exception {
    Path file = tmp.newFile("words.txt").toPath();
    Files.write(file, "one two three\n".getBytes(Charsets.UTF_8));
    ApplicationService worker = startWorker();
    String printed;
    try {
      printed = interactive("auth user\nrun wc " + file + "\nresults verbose\n");
    } finally {
      worker.stop();
    }
    assertTrue(printed, printed.contains("Received all results."));
    assertTrue(printed, printed.contains("3 14 words.txt"));
  }

  @Test
  public void interactiveAdminReachesTheMaster() throws Exception {
    String printed = interactive("auth admin\nrenice no-such-id HIGH\nshutdown\n");
    // An admin may send renice; the unknown id gets an error message from the master rather than a
    // refusal.
    assertTrue(printed, printed.contains("RunCollection with id no-such-id does not exist."));
    // After shutdown, connecting to the client port must fail with ConnectException; a successful
    // connect reaches fail.
    try (Socket socket = new Socket("localhost", Integer.parseInt(clientPort))) {
      fail("The master still accepts clients after shutdown.");
    } catch (ConnectException expected) {
      // the master has stopped
    }
  }

  @Test
  public void cpacheckerModeDetachedSchedulesTheRunAndStopsOnMissingInput() throws Exception {
    // No worker is started in this test, so the run is only scheduled.
    String printed = cpachecker("reach_error.c", ImmutableMap.of("detach", "true"));
    assertTrue(printed, printed.contains("successfully scheduled"));
    printed = cpachecker("missing.c", ImmutableMap.of("detach", "true"));
    assertTrue(printed, printed.contains("Input file is not an actual file"));
    printed = interactive("auth user\ninfo\n");
    // Only the first call created a RunCollection; the missing input was refused before anything
    // was scheduled.
    assertTrue(printed, printed.contains("Number of RunCollections:                   1"));
  }

  @Test
  public void interactiveClientRefusesAndReportsErrors() throws Exception {
    // A plain user is refused cancel, the unknown command is reported, and run checks that its
    // file exists.
    String printed = interactive("auth user\ncancel some-id\nfrobnicate\nrun wc missing.txt\n");
    assertTrue(printed, printed.contains("Insufficient rights for this command."));
    assertTrue(printed, printed.contains("Unknown command: frobnicate"));
    assertTrue(printed, printed.contains("File does not exist"));
  }

  private ApplicationService startWorker() throws Exception {
    return start(Modes.WORKER, config, ImmutableMap.of("master", "localhost", "master-port", workerPort));
  }

  /** Runs the cpachecker mode on an input program of the stand-in and returns what it printed. */
  private String cpachecker(String input, Map<String, String> arguments) throws Exception {
    // ImmutableMap.Builder.build throws on duplicate keys, so arguments must not repeat any of the
    // fixed keys.
    Map<String, String> named = ImmutableMap.<String, String>builder()
        .put("master", "localhost").put("master-port", clientPort)
        .put("cpachecker-dir", "stubs/test-input/CPAchecker")
        .put("input", PROGRAMS.resolve(input).toString())
        .put("output-dir", tmp.getRoot().toPath().resolve("out").toString())
        .putAll(arguments).build();
    // The job ignores the buffer because nothing is awaited after start returns.
    return printedBy("", buffer -> start(Modes.CPACHECKER, config, named,
        ImmutableList.of("scripts/cpa.sh", "-default")));
  }

  /** Runs the interactive client on the given input lines and exit, and returns what it printed. */
  private String interactive(String input) throws Exception {
    // exit is appended to every script so the shell ends and prints Quitting..., which the loop
    // waits for up to 300 rounds of 100 ms, about 30 seconds.
    return printedBy(input + "exit\n", buffer -> {
      start(Modes.CLIENT, config, ImmutableMap.of("master", "localhost", "master-port", clientPort));
      // the shell reads its input on a thread of its own
      for (int i = 0; i < 300 && !buffer.toString("UTF-8").contains("Quitting..."); i++) {
        Thread.sleep(100);
      }
    });
  }

  /**
   * Unlike Runnable, may throw checked exceptions, and receives the capture buffer so it can poll
   * it.
   */
  private interface Job {
    void run(ByteArrayOutputStream printed) throws Exception;
  }

  private static String printedBy(String stdin, Job job) throws Exception {
    PrintStream out = System.out;
    InputStream in = System.in;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Both streams are replaced before the job so anything it starts reads stdin and prints into
    // buffer; the finally block puts the originals back even if the job throws.
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    System.setIn(new ByteArrayInputStream(stdin.getBytes(Charsets.UTF_8)));
    try {
      job.run(buffer);
    } finally {
      System.setOut(out);
      System.setIn(in);
    }
    return buffer.toString("UTF-8");
  }
}
