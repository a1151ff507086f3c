/*
 * Describes the worker program mode to the launcher. It supplies the option summary, help text and
 * a formatted option table, all drawn from the main and the additional worker configuration. It
 * also creates the WorkerModule that wires the worker and lists the configuration handlers.
 */
package org.meldevio.verifiercloud.worker;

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
import org.meldevio.verifiercloud.worker.configuration.WorkerAdditionalConfiguration;
import org.meldevio.verifiercloud.worker.configuration.WorkerConfiguration;

public class WorkerFactory implements ProgramModeFactory {

    @Override
    public String getOptions() {
        // The main worker options come first, followed by the additional ones, with no separator
        // added.
        return WorkerConfiguration.getOptions() + WorkerAdditionalConfiguration.getOptions();
    }

    @Override
    public String getHelpText() {
        return "A Worker is the unit responsible for executing Runs on a host machine. It is started automatically by the Master.";
    }

    @Override
    public String getOptionDescription() {
        final TableFormatter formatter = new TableFormatter(2, 0);
        // Each row pairs "--" plus the option name with its description. Main configuration
        // options are listed before additional ones.
        for (final ConfigurationOption<?> option : WorkerConfiguration.getConfigurationOptions()) {
            formatter.addRow("--" + option.getName(), option.getDescription());
        }
        for (final ConfigurationOption<?> option : WorkerAdditionalConfiguration.getConfigurationOptions()) {
            formatter.addRow("--" + option.getName(), option.getDescription());
        }
        return formatter.buildTable();
    }

    @Override
    public AbstractCloudModule createModule(final CommandLineArguments commandLineArguments, final Path userConfigurationPath) throws IOException {
        // Only stores the arguments and path; the configuration is read later, in the module's
        // initialize().
        return new WorkerModule(commandLineArguments, userConfigurationPath);
    }

    @Override
    public ImmutableCollection<ConfigurationHandler<?>> getConfigurationHandlers(final Logger logger) {
        // The list holds a single handler, built from the main worker configuration's default
        // builder.
        return ImmutableList.<ConfigurationHandler<?>>of(new DefaultConfigurationHandler(WorkerConfiguration.getDefaultConfigurationBuilder(), logger));
    }

}
