/*
 * Checks WorkerConfiguration through DefaultConfigurationHandler. The handler claims named
 * command-line arguments and validates each against its option's constraints. Its parse result is
 * then passed to Guice as a module, so the tests read values back through named bindings that
 * other components inject. The base class receives the worker's builder through
 * getDefaultConfigurationBuilder.
 */
package org.meldevio.verifiercloud.worker.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import org.junit.Test;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.DefaultCommandLineArguments;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationTestBase;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class WorkerConfigurationTest extends ConfigurationTestBase {

  @Override
  protected DefaultConfigurationBuilder<WorkerConfiguration> getDefaultConfigurationBuilder() {
    return WorkerConfiguration.getDefaultConfigurationBuilder();
  }

  /**
   * A fresh handler with an in-memory logger is created per call, so no case sees another's
   * claimed values.
   */
  private DefaultConfigurationHandler<WorkerConfiguration> handler() {
    return new DefaultConfigurationHandler<>(getDefaultConfigurationBuilder(), new MemoryLogger());
  }

  /**
   * Only named arguments are passed, with no positional ones.
   */
  private static CommandLineArguments args(ImmutableMap<String, String> named) {
    return new DefaultCommandLineArguments(named, ImmutableList.<String>of());
  }

  @Test
  public void masterAddressAndUserCheckReachTheBindings() throws Exception {
    DefaultConfigurationHandler<WorkerConfiguration> handler = handler();
    // The user list comes with spaces, an empty entry and a duplicate, which should end up as the
    // set {alice, bob}. "FALSE" in capitals must parse as false.
    CommandLineArguments rest = handler.claimParameters(args(ImmutableMap.of(
        "master", "localhost", "master-port", "15151", "ignored-users", " alice, bob,,alice",
        "stop-worker-on-userlogin", "FALSE")));
    // An empty rest means the handler claimed every argument given and left none over.
    assertTrue(rest.isEmpty());

    // getParseResult serves as the module configuration, so every option is reachable by its
    // binding name.
    Injector injector = Guice.createInjector(handler.getParseResult());
    // The connection builder reads the master's address under these names.
    assertEquals("localhost",
        injector.getInstance(Key.get(String.class, Names.named("connectionBuilderHost"))));
    // The port is given as text and comes back bound as an Integer.
    assertEquals(15151,
        (int) injector.getInstance(Key.get(Integer.class, Names.named("connectionBuilderPort"))));
    assertEquals(ImmutableSet.of("alice", "bob"), injector.getInstance(Key.get(
        new TypeLiteral<ImmutableSet<String>>() {}, Names.named(WorkerConfiguration.IGNORED_USERS))));
    assertEquals(false, injector.getInstance(
        Key.get(Boolean.class, Names.named(WorkerConfiguration.STOP_ON_USER_LOGIN))));
    // Defaults of the options not given stay in force.
    assertEquals(ImmutableSet.of("ssh-agent"), injector.getInstance(Key.get(
        new TypeLiteral<ImmutableSet<String>>() {}, Names.named(WorkerConfiguration.IGNORED_PROGRAMS))));
    assertEquals(1000, (int) injector.getInstance(
        Key.get(Integer.class, Names.named(WorkerConfiguration.MIN_HUMAN_UID))));
  }

  @Test
  public void valuesOutsideTheConstraintsAreRejected() throws Exception {
    // Port 70000 is above the largest TCP port 65535. The other cases are uid 0, a negative file
    // count, and "maybe" as a boolean. Each must be refused already while the parameters are
    // claimed.
    String[][] invalid = {
        {WorkerConfiguration.MASTER_PORT, "70000"},
        {WorkerConfiguration.MIN_HUMAN_UID, "0"},
        {WorkerConfiguration.MAX_RUN_RESULT_FILES, "-1"},
        {WorkerConfiguration.NO_CLEANUP, "maybe"}};
    for (String[] entry : invalid) {
      try {
        // Each case gets its own handler, so one entry is judged at a time.
        handler().claimParameters(args(ImmutableMap.of(entry[0], entry[1])));
        fail(entry[0] + " accepted " + entry[1]);
      } catch (InvalidOptionException expected) {
      }
    }
  }
}
