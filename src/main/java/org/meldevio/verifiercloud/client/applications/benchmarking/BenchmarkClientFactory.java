/*
 * Program mode for the benchmark client. It returns help text and builds a BenchmarkClientModule
 * from the command line and configuration path. It also merges the general client options with the
 * benchmark-specific ones. The option description, the configuration handlers and the option
 * string always list the client part before the benchmark part, so both configurations are
 * described and handled together.
 */
package org.meldevio.verifiercloud.client.applications.benchmarking;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.client.configuration.benchmark.BenchmarkClientConfiguration;
import org.meldevio.verifiercloud.client.configuration.common.ClientConfiguration;
import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.ProgramModeFactory;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.util.TableFormatter;

public class BenchmarkClientFactory implements ProgramModeFactory {

  @Override
  public String getHelpText() {
    return "This mode is used by the benchmark.py script to start the cloud and run several verifier tasks. It uses a protocol to read the necessary information from stdin. For more detailed information about this see README.txt.";
  }

  @Override
  public AbstractCloudModule createModule(
      CommandLineArguments commandLineArguments, Path userConfigurationPath) throws IOException {
    return new BenchmarkClientModule(commandLineArguments, userConfigurationPath);
  }

  @Override
  public String getOptionDescription() {
    // Each option becomes a row of its --name and its description; e.g. an option named x yields
    // "--x" beside its text.
    final TableFormatter formatter = new TableFormatter(2, 0);
    for (ConfigurationOption<?> option : ClientConfiguration.getConfigurationOptions()) {
      formatter.addRow("--" + option.getName(), option.getDescription());
    }
    for (ConfigurationOption<?> option : BenchmarkClientConfiguration.getConfigurationOptions()) {
      formatter.addRow("--" + option.getName(), option.getDescription());
    }
    return formatter.buildTable();
  }

  @Override
  public ImmutableCollection<ConfigurationHandler<?>> getConfigurationHandlers(Logger logger) {
    // One handler per configuration builder, both sharing the given logger, in the same
    // client-then-benchmark order as the other methods.
    return ImmutableList.of(
        new DefaultConfigurationHandler(ClientConfiguration.getDefaultConfigurationBuilder(), logger),
        new DefaultConfigurationHandler(
            BenchmarkClientConfiguration.getDefaultConfigurationBuilder(), logger));
  }

  @Override
  public String getOptions() {
    // Plain concatenation: no separator is inserted, so any spacing between the two option sets
    // must come from the strings themselves.
    return ClientConfiguration.getOptions() + BenchmarkClientConfiguration.getOptions();
  }
}
