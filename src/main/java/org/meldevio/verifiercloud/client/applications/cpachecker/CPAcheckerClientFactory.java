/*
 * Describes the CPAchecker client mode to the launcher: option list, help text, option table,
 * module creation and configuration handlers. Each of these combines the general client
 * configuration with the CPAchecker one, always placing the client part first.
 */
package org.meldevio.verifiercloud.client.applications.cpachecker;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.client.configuration.common.ClientConfiguration;
import org.meldevio.verifiercloud.client.configuration.cpachecker.CPAcheckerConfiguration;
import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.ProgramModeFactory;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.util.TableFormatter;

public class CPAcheckerClientFactory implements ProgramModeFactory {

  @Override
  public String getOptions() {
    // Plain concatenation of both option texts, client options first.
    return ClientConfiguration.getOptions()
        + CPAcheckerConfiguration.getOptions();
  }

  @Override
  public String getHelpText() {
    return "The CPAchecker client can execute the CPAchecker in the VerifierCloud.";
  }

  @Override
  public String getOptionDescription() {
    // Each option becomes one row of "--name" and its description, with client options before
    // CPAchecker options.
    TableFormatter formatter = new TableFormatter(2, 0);
    for (ConfigurationOption<?> option : ClientConfiguration.getConfigurationOptions()) {
      formatter.addRow("--" + option.getName(), option.getDescription());
    }
    for (ConfigurationOption<?> option : CPAcheckerConfiguration.getConfigurationOptions()) {
      formatter.addRow("--" + option.getName(), option.getDescription());
    }
    return formatter.buildTable();
  }

  @Override
  public AbstractCloudModule createModule(CommandLineArguments commandLineArguments,
      Path userConfigurationPath) throws IOException {
    // A new module per call; parsing of the arguments happens later in the module's initialize().
    return new CPAcheckerClientModule(commandLineArguments, userConfigurationPath);
  }

  @Override
  public ImmutableCollection<ConfigurationHandler<?>> getConfigurationHandlers(Logger logger) {
    // A fresh handler pair is built on each call with the given logger, in the same
    // client-then-CPAchecker order.
    ImmutableList<ConfigurationHandler<?>> handlers = ImmutableList.of(
        new DefaultConfigurationHandler(ClientConfiguration.getDefaultConfigurationBuilder(),
            logger),
        new DefaultConfigurationHandler(CPAcheckerConfiguration.getDefaultConfigurationBuilder(),
            logger));

    return handlers;
  }

}
