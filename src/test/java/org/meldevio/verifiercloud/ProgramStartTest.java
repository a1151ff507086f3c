package org.meldevio.verifiercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.application.DefaultCommandLineArguments;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.commands.client_to_master.AuthenticationCommand;

/**
 * Starts the modes the way VerifierCloud.main does: the module that Modes creates, its injector
 * and its ApplicationService.
 */
public class ProgramStartTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Starts a mode as VerifierCloud.main does, with the given named arguments and configuration
   * folder.
   */
  public static ApplicationService start(Modes mode, Path config, Map<String, String> arguments)
      throws Exception {
    return start(mode, config, arguments, ImmutableList.<String>of());
  }

  /**
   * As above, with the positional arguments that follow "--" on the command line.
   */
  public static ApplicationService start(Modes mode, Path config, Map<String, String> arguments,
      List<String> positional) throws Exception {
    AbstractCloudModule module = mode.createModule(
        new DefaultCommandLineArguments(arguments, positional), config);
    module.initialize();
    ApplicationService service = Guice.createInjector(module).getInstance(ApplicationService.class);
    service.start();
    return service;
  }

  /**
   * A port that is free now, so that tests running at the same time do not collide.
   */
  public static String freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return String.valueOf(socket.getLocalPort());
    }
  }

  @Test
  public void helpPrintsModeHelpAndDefaultConfig() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    try {
      start(Modes.HELP, tmp.getRoot().toPath(),
          ImmutableMap.of("worker", "true", "default-config", "master"));
    } finally {
      System.setOut(out);
    }
    String printed = buffer.toString("UTF-8");
    assertTrue(printed, printed.contains("Usage of WORKER:"));
    assertTrue(printed, printed.contains("client-to-master-port = 15140"));
  }

  @Test(expected = ApplicationInitializationException.class)
  public void badOptionValueStopsTheStart() throws Exception {
    start(Modes.MASTER, tmp.getRoot().toPath(),
        ImmutableMap.of("client-to-master-port", "99999999"));
  }

  @Test
  public void masterWritesConfigAndInfoClientPrintsSummary() throws Exception {
    Path config = tmp.newFolder("config").toPath();
    String clientPort = freePort();
    ApplicationService master = start(Modes.MASTER, config, ImmutableMap.of(
        "local-path", tmp.newFolder("store").toString(),
        "client-to-master-port", clientPort, "worker-to-master-port", freePort()));
    try {
      assertTrue(Files.isRegularFile(config.resolve("master/Config")));
      Path output = tmp.getRoot().toPath().resolve("summary.txt");
      start(Modes.INFOCLIENT, config, ImmutableMap.of(
          "master", "localhost", "master-port", clientPort, "output", output.toString()));
      String summary = new String(Files.readAllBytes(output), Charsets.UTF_8);
      assertTrue(summary, summary.contains("Number of workers (idle, occupied by user): 0"));
    } finally {
      master.stop();
    }
  }

  /** A master in a fresh folder that takes clients on the given port. */
  private ApplicationService startMaster(String clientPort) throws Exception {
    return start(Modes.MASTER, tmp.newFolder("config").toPath(),
        ImmutableMap.of("local-path", tmp.newFolder("store").toString(),
            "client-to-master-port", clientPort, "worker-to-master-port", freePort()));
  }

  @Test(timeout = 20000)
  public void masterStopsWhileAClientHasNotSentItsStreamHeader() throws Exception {
    String clientPort = freePort();
    ApplicationService master = startMaster(clientPort);
    try (Socket silentClient = new Socket("localhost", Integer.parseInt(clientPort))) {
      // The master's stream header arrives once it has taken the connection; give its reader a
      // moment to wait for ours, which is never sent.
      new DataInputStream(silentClient.getInputStream()).readInt();
      Thread.sleep(500);
      master.stop();
    }
  }

  /** A message of an accepted class with a field that holds a class no message may contain. */
  static class AuthenticationWithForeignContent extends AuthenticationCommand {
    private static final long serialVersionUID = 1L;
    final Object content = new File("foreign");

    AuthenticationWithForeignContent() {
      super(ClientAccessLevel.USER, "tester");
    }
  }

  @Test(timeout = 20000)
  public void masterDropsAClientWhoseMessageHoldsAForeignClass() throws Exception {
    String clientPort = freePort();
    ApplicationService master = startMaster(clientPort);
    try (Socket client = new Socket("localhost", Integer.parseInt(clientPort))) {
      DataInputStream in = new DataInputStream(client.getInputStream());
      in.readInt();
      ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
      out.writeObject(new AuthenticationWithForeignContent());
      out.flush();
      // The master closes the connection instead of answering the authentication.
      assertEquals(-1, in.read());
    } finally {
      master.stop();
    }
  }
}
