/*
 * Checks the general client configuration through the shared test base. The tests read a
 * configuration text, take over matching command-line options, bind the results into Guice, and
 * write a configuration that reads back to the same values. Errors while parsing a file surface as
 * ParseException, while bad command-line values surface as InvalidOptionException. A new handler
 * is made for each step, so no parse state carries over between reading and writing.
 */
package org.meldevio.verifiercloud.client.configuration.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharSource;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.DefaultCommandLineArguments;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationTestBase;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class ClientConfigurationTest extends ConfigurationTestBase {

  @Override
  protected DefaultConfigurationBuilder<ClientConfiguration> getDefaultConfigurationBuilder() {
    return ClientConfiguration.getDefaultConfigurationBuilder();
  }

  /**
   * Every call returns a new handler, so a reader and a writer never share parse state.
   */
  private DefaultConfigurationHandler<ClientConfiguration> handler() {
    return new DefaultConfigurationHandler<>(getDefaultConfigurationBuilder(), new MemoryLogger());
  }

  /**
   * Adds an unrelated 'other' entry so tests can see that claiming leaves foreign arguments in
   * place.
   */
  private static CommandLineArguments args(String name, String value) {
    return new DefaultCommandLineArguments(ImmutableMap.of(name, value, "other", "x"), ImmutableList.<String>of());
  }

  @Test
  public void fileThenCommandLineValuesReachTheBindings() throws Exception {
    DefaultConfigurationHandler<ClientConfiguration> handler = handler();
    // Comments and unknown keys are accepted here; the file sets the port to 15150 before the
    // command line replaces it.
    handler.parse(CharSource.wrap("# comment\nmaster = host1\nmaster-port = 15150\nunknown = 1\n"), "Config");
    CommandLineArguments rest = handler.claimParameters(args(ClientConfiguration.MASTER_PORT, "15160"));
    // Only the options of this configuration are claimed.
    Assert.assertEquals(ImmutableMap.of("other", "x"), rest.getNamedArguments());

    // The command-line port 15160 wins over the file value 15150, and it is bound under the name
    // connectionBuilderPort, not under the option name.
    Injector injector = Guice.createInjector(handler.getParseResult());
    Assert.assertEquals("host1", injector.getInstance(Key.get(String.class, Names.named(ClientConfiguration.MASTER))));
    Assert.assertEquals(Integer.valueOf(15160),
        injector.getInstance(Key.get(Integer.class, Names.named("connectionBuilderPort"))));
  }

  @Test
  public void writtenConfigurationReadsBack() throws Exception {
    ClientConfiguration configuration = getDefaultConfigurationBuilder().getDefaultConfiguration();
    // The written text must carry this changed port, 15170, rather than the default.
    configuration.overriedMasterPort("15170");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    handler().write(out, configuration);
    String written = out.toString("UTF-8");
    Assert.assertTrue(written, written.startsWith("# This is the general client configuration."));

    DefaultConfigurationHandler<ClientConfiguration> reader = handler();
    // Parsing the written text must give back the changed port.
    reader.parse(CharSource.wrap(written), "Config");
    Assert.assertEquals(Integer.valueOf(15170), Guice.createInjector(reader.getParseResult())
        .getInstance(Key.get(Integer.class, Names.named("connectionBuilderPort"))));
  }

  @Test
  public void badValuesAreRejected() throws Exception {
    // 70000 lies above the largest TCP port, 65535, 0 is rejected as well, and 'port' is not a
    // number.
    for (String port : new String[] {"70000", "0", "port"}) {
      try {
        handler().claimParameters(args(ClientConfiguration.MASTER_PORT, port));
        Assert.fail("port " + port);
      } catch (InvalidOptionException expected) {
      }
    }
    try {
      // An unknown log level name fails while the file is parsed.
      handler().parse(CharSource.wrap("loglevel = LOUD\n"), "Config");
      Assert.fail("log level");
    } catch (ParseException expected) {
    }
    try {
      // A key given twice in one file is an error, not a case where the last value wins.
      handler().parse(CharSource.wrap("master = a\nmaster = b\n"), "Config");
      Assert.fail("option given twice");
    } catch (ParseException expected) {
    }
  }
}
