/*
 * Tests MasterConfiguration through DefaultConfigurationHandler. Values come from a configuration
 * text and from named command-line arguments, and the handler claims only its own options. The
 * resulting configuration is used as a Guice module whose named bindings carry the values. The
 * base class runs shared checks on the builder supplied here. handler() builds a fresh handler
 * each time, so checks do not share parsed state.
 */
package org.meldevio.verifiercloud.master.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharSource;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;

import org.junit.Test;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.DefaultCommandLineArguments;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationTestBase;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class MasterConfigurationTest extends ConfigurationTestBase {

  /**
   * Gives ConfigurationTestBase the master builder, so its shared checks run against the master
   * options.
   */
  @Override
  protected DefaultConfigurationBuilder<MasterConfiguration> getDefaultConfigurationBuilder() {
    return MasterConfiguration.getDefaultConfigurationBuilder();
  }

  private DefaultConfigurationHandler<MasterConfiguration> handler() {
    return new DefaultConfigurationHandler<>(getDefaultConfigurationBuilder(), new MemoryLogger());
  }

  @Test
  public void fileAndCommandLineValuesReachTheBindings() throws Exception {
    DefaultConfigurationHandler<MasterConfiguration> handler = handler();
    handler.parse(CharSource.wrap("loglevel = info\nzip-storage-location = /tmp/zips\n"), "Config");
    // Command-line values are claimed after the file is parsed. Here they set the client port,
    // while hosts is not a master option.
    CommandLineArguments rest = handler.claimParameters(new DefaultCommandLineArguments(
        ImmutableMap.of("client-to-master-port", "15150", "hosts", "a,b"), ImmutableList.<String>of()));
    MasterConfiguration configuration = handler.getParseResult();

    // Only the options of the configuration are claimed; the rest is left for the next handler.
    assertEquals(ImmutableMap.of("hosts", "a,b"), rest.getNamedArguments());
    assertEquals(Level.INFO, configuration.getLogLevel());
    assertTrue(configuration.isZipRunResultStoringEnabled());

    // The configuration object itself is the Guice module. The client port is 15150 from the
    // command line, the worker port keeps 15141, and the zip location from the file arrives as an
    // Optional path.
    Injector injector = Guice.createInjector(configuration);
    assertEquals(15150, (int) injector.getInstance(
        Key.get(Integer.class, Names.named(MasterConfiguration.CLIENT_TO_MASTER_PORT))));
    assertEquals(15141, (int) injector.getInstance(
        Key.get(Integer.class, Names.named(MasterConfiguration.WORKER_TO_MASTER_PORT))));
    assertEquals(Optional.of(Paths.get("/tmp/zips")), injector.getInstance(
        Key.get(new TypeLiteral<Optional<Path>>() {}, Names.named(MasterConfiguration.ZIP_STORAGE_LOCATION))));
    // The standard-out level is bound under its own annotation, not under its option name.
    assertEquals(Level.INFO, injector.getInstance(Key.get(Level.class, Names.named("logLevel"))));

    // Claiming again after getParseResult changes that same configuration object: the value -
    // turns zip storage off.
    handler.claimParameters(args(MasterConfiguration.ZIP_STORAGE_LOCATION, "-"));
    assertFalse(configuration.isZipRunResultStoringEnabled());
  }

  @Test
  public void valuesOutsideTheConstraintsAreRejected() throws Exception {
    // Each pair is expected to throw InvalidOptionException as soon as it is claimed. Ports 0 and
    // 65536, zero input files, an unknown log level and the flag value yes are all rejected.
    String[][] invalid = {
        {MasterConfiguration.CLIENT_TO_MASTER_PORT, "0"},
        {MasterConfiguration.WORKER_TO_MASTER_PORT, "65536"},
        {MasterConfiguration.MAX_RUN_INPUT_FILES, "0"},
        {MasterConfiguration.STD_OUT_LOGLEVEL, "LOUD"},
        {MasterConfiguration.COMPRESSED_FILE_LOGIN, "yes"}};
    for (String[] entry : invalid) {
      try {
        // A fresh handler per entry, so one rejected value cannot affect the next.
        handler().claimParameters(args(entry[0], entry[1]));
        fail(entry[0] + " accepted " + entry[1]);
      } catch (InvalidOptionException expected) {
      }
    }
  }

  /**
   * Wraps one named argument with no positional arguments.
   */
  private static CommandLineArguments args(String name, String value) {
    return new DefaultCommandLineArguments(ImmutableMap.of(name, value), ImmutableList.<String>of());
  }
}
