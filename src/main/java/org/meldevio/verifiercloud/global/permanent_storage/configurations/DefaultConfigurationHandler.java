package org.meldevio.verifiercloud.global.permanent_storage.configurations;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.Sets;
import com.google.common.io.CharSource;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

/**
 * Holds one configuration built from the defaults. parse and claimParameters change it in place,
 * and getParseResult returns that same instance.
 */
public class DefaultConfigurationHandler<T extends Configuration> extends
    AbstractConfigurationHandler<T> {

  private T configuration;

  /**
   * Creates a new instance of the configuration file parser for the default configuration defined
   * by the given configuration builder. Note that the given builder has to be consistent with
   * the configuration file parser used to parse the configuration file.
   *
   * @param configBuilder the builder of the default configuration.
   */
  public DefaultConfigurationHandler(DefaultConfigurationBuilder<T> configBuilder, Logger logger) {
    super(logger);
    this.configuration = configBuilder.getDefaultConfiguration();
  }

  @Override
  protected ImmutableCollection<ConfigurationOption<?>> getAllConfigurationOptions() {
    return configuration.getAllConfigurationOptions();
  }

  @Override
  public void parse(CharSource source, String sourceName) throws ParseException, IOException {
    Map<ConfigurationOption<?>, String> permConfig;

    try {
      permConfig = super.parseConfig(source, sourceName);
    } catch (IOException e) {
      // The error offset is always 0; the failing line's position is not passed along.
      throw new ParseException(e.getMessage(), 0);
    }

    // use values defined in the permanent config or default value otherwise.
    for (ConfigurationOption<?> configurationOption :
        getAllConfigurationOptions()) {
      // Options absent from the file keep their current value and are not reset.
      if (permConfig.containsKey(configurationOption)) {
        String value = permConfig.get(configurationOption);

        // update configuration option value.
        try {
          configuration.set(configurationOption, value);
        } catch (InvalidOptionException e) {
          throw new ParseException(e.getMessage(), 0);
        }
      }
    }
  }

  @Override
  public CommandLineArguments claimParameters(CommandLineArguments commandlineParameters)
      throws InvalidOptionException {

    Map<String, String> namedArgs = commandlineParameters.getNamedArguments();
    Set<String> appliedParameterNames = Sets.newHashSet();

    // use values given on the command line, keep the current value otherwise.
    for (ConfigurationOption<?> configurationOption :
        getAllConfigurationOptions()) {
      // Matched by exact option name.
      if (namedArgs.containsKey(configurationOption.getName())) {
        String value = namedArgs.get(configurationOption.getName());

        // update configuration option value.
        appliedParameterNames.add(configurationOption.getName());
        configuration.set(configurationOption, value);
      }
    }

    // Only options of this configuration are removed; all other arguments pass through to later
    // handlers.
    return commandlineParameters.removeNamedArguments(appliedParameterNames);
  }

  @Override
  public T getParseResult() {
   return configuration;
  }
}
