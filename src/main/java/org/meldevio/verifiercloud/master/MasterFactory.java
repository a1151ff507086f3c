/*
 * Program-mode factory of the master mode: it builds the option string and option table from
 * MasterConfiguration and WorkerInformationHandler, supplies a fixed help text, creates a
 * MasterModule from the arguments and the user configuration path, and returns one default
 * configuration handler, which Help writes to standard output for the default-config option.
 */
package org.meldevio.verifiercloud.master;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.ProgramModeFactory;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.util.TableFormatter;
import org.meldevio.verifiercloud.master.configuration.MasterConfiguration;
import org.meldevio.verifiercloud.master.configuration.workers.WorkerInformationHandler;

public class MasterFactory implements ProgramModeFactory {

  @Override
  public String getOptions() {
    // The two option strings are joined directly, with no separator added between them.
    return MasterConfiguration.getOptions() + WorkerInformationHandler.getOptions();
  }

  @Override
  public String getHelpText() {
    return "Clients can connect to the Master to start Tasks, which are then automatically started on Workers. The Master is responsible for starting Workers and for scheduling Runs on those Workers.";
  }

  @Override
  public String getOptionDescription() {
    TableFormatter formatter = new TableFormatter(2, 0);
    // Adds one row per MasterConfiguration option, written as "--" plus the option name; the
    // "--hosts" row is added after them by hand.
    for (ConfigurationOption<?> option : MasterConfiguration.getConfigurationOptions()) {
      formatter.addRow("--" + option.getName(), option.getDescription());
    }
    formatter.addRow("--hosts", "Sets the initial set of worker hosts as a comma separated list.");
    return formatter.buildTable();
  }

  @Override
  public AbstractCloudModule createModule(CommandLineArguments commandLineArguments, Path userConfigurationPath) throws IOException {
    // Unlike the help mode, the master module receives the user configuration path; an IOException
    // propagates to the caller.
    return new MasterModule(commandLineArguments, userConfigurationPath);
  }

  @Override
  public ImmutableCollection<ConfigurationHandler<?>> getConfigurationHandlers(Logger logger) {
    // A single handler around the master's default configuration builder, so Help prints exactly
    // one block for this mode.
    return ImmutableList.<ConfigurationHandler<?>>of(new DefaultConfigurationHandler(MasterConfiguration.getDefaultConfigurationBuilder(), logger));
  }
}
