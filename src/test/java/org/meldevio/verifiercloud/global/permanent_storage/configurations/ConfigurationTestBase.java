package org.meldevio.verifiercloud.global.permanent_storage.configurations;

import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.meldevio.verifiercloud.global.application.DefaultCommandLineArguments;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

/**
 * A base class for testing a {@link Configuration}. Tests the behavior of a newly created
 * {@link Configuration}: all calls to set must succeed.
 */
public abstract class ConfigurationTestBase {

  Configuration configuration;

  @Before
  public void setUp() {
    configuration = getDefaultConfigurationBuilder().getDefaultConfiguration();
  }

  /**
   * Returns a new builder of {@link Configuration}s.
   */
  protected abstract DefaultConfigurationBuilder<? extends Configuration> getDefaultConfigurationBuilder();

  /**
   * Claims the given command-line options as the mode's handler does and returns an injector of
   * the parsed configuration.
   */
  protected Injector claim(Map<String, String> arguments) throws InvalidOptionException {
    return Guice.createInjector(claim(getDefaultConfigurationBuilder(), arguments));
  }

  private static <T extends Configuration> T claim(
      DefaultConfigurationBuilder<T> builder, Map<String, String> arguments)
      throws InvalidOptionException {
    DefaultConfigurationHandler<T> handler =
        new DefaultConfigurationHandler<>(builder, new MemoryLogger());
    handler.claimParameters(new DefaultCommandLineArguments(arguments, ImmutableList.<String>of()));
    return handler.getParseResult();
  }

  protected static <T> T get(Injector injector, TypeLiteral<T> type, String name) {
    return injector.getInstance(Key.get(type, Names.named(name)));
  }

  @Test
  public void defaultValaueSetTest() throws InvalidOptionException {
    Set<ConfigurationOption<?>> options = configuration.getAllConfigurationOptions();

    for (ConfigurationOption<?> option : options) {
      Object initialValue = option.getValue();
      configuration.set(option, option.getValueAsString());

      Assert.assertEquals(initialValue, option.getValue());
    }
  }
}
