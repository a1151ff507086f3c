/*
 * Describes the info-client mode to the generic program-mode launcher: option summary, help text,
 * option table, Guice module and configuration handlers. In each of these, the general client
 * options come first and the info-client options follow. The parsing itself happens in the created
 * module's initialize.
 */
package org.meldevio.verifiercloud.client.applications.infoclient;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.client.configuration.common.ClientConfiguration;
import org.meldevio.verifiercloud.client.configuration.infoclient.InfoClientConfiguration;
import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.ProgramModeFactory;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.util.TableFormatter;

public class InfoClientFactory implements ProgramModeFactory {

    @Override
    public String getOptions() {
        return ClientConfiguration.getOptions() + InfoClientConfiguration.getOptions();
    }

    @Override
    public String getHelpText() {
        return "The InfoClient fetches information about runs and workers from the master and displays them"
                + " in either plaintext or HTML format.";
    }

    @Override
    public String getOptionDescription() {
        // One row per option, with the option name prefixed by "--" next to its description.
        final TableFormatter formatter = new TableFormatter(2, 0);

        // Client options
        for (ConfigurationOption<?> option : ClientConfiguration.getConfigurationOptions()) {
            formatter.addRow("--" + option.getName(),
                    option.getDescription());
        }

        // InfoClient options
        for (ConfigurationOption<?> option : InfoClientConfiguration.getConfigurationOptions()) {
            formatter.addRow("--" + option.getName(),
                    option.getDescription());
        }

        return formatter.buildTable();
    }

    @Override
    public AbstractCloudModule createModule(final CommandLineArguments commandLineArguments,
          final Path userConfigurationPath) throws IOException {
        // Only builds the module; argument and configuration parsing is deferred to the module's
        // initialize.
        return new InfoClientModule(commandLineArguments, userConfigurationPath);
    }

    @Override
    public ImmutableCollection<ConfigurationHandler<?>> getConfigurationHandlers(final Logger logger) {
        // Each call creates two new handlers from the default builders, the same pairing the
        // module uses for parsing.
        return ImmutableList.<ConfigurationHandler<?>>of(
                new DefaultConfigurationHandler(
                        ClientConfiguration.getDefaultConfigurationBuilder(),
                        logger),
                new DefaultConfigurationHandler(
                        InfoClientConfiguration.getDefaultConfigurationBuilder(),
                        logger));
    }
}
