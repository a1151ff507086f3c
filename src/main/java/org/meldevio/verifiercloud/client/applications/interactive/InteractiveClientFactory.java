/*
 * Describes the interactive client program mode: it supplies the option list and help texts,
 * builds the dependency-injection module that configures the client from the command-line
 * arguments and a configuration file, and hands out a handler for the client's settings.
 */
package org.meldevio.verifiercloud.client.applications.interactive;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.client.configuration.common.ClientConfiguration;
import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.ProgramModeFactory;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationHandler;
import org.meldevio.verifiercloud.global.util.TableFormatter;

public class InteractiveClientFactory implements ProgramModeFactory {
    @Override
    public String getOptions() {
        return ClientConfiguration.getOptions();
    }

    @Override
    public String getHelpText() {
        return "The interactive client provides the user with a shell to "
                + "control the master.";
    }

    @Override
    public String getOptionDescription() {
        // One row per client configuration option, pairing the option's name prefixed with two
        // dashes with its description, so an option named x gives a row starting with "--x".
        TableFormatter tableFormatter = new TableFormatter(2, 0);
        for (ConfigurationOption<?> o : ClientConfiguration.getConfigurationOptions()) {
            tableFormatter.addRow("--" + o.getName(),  o.getDescription());
        }

        return tableFormatter.buildTable();
    }

    @Override
    public AbstractCloudModule createModule(CommandLineArguments commandLineArguments, Path configurationFile) throws IOException {
        // Construction can already throw IOException; the arguments are parsed only later, when
        // the module is initialized.
        return new InteractiveClientModule(commandLineArguments, configurationFile);
    }

    @Override
    public ImmutableCollection<ConfigurationHandler<?>> getConfigurationHandlers(Logger logger) {
        // The list holds exactly one handler, built from the same default client configuration
        // builder that the module uses when parsing.
        ImmutableList.Builder<ConfigurationHandler<?>> result = ImmutableList.builder();
        result.add(new DefaultConfigurationHandler<>(ClientConfiguration.getDefaultConfigurationBuilder(), logger));
        return result.build();
    }
}
