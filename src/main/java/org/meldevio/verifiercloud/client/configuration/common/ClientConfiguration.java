/*
 * Holds the general client settings: log level (default FINE), master hostname (default localhost)
 * and master port (default NetworkConstants.CLIENT_TO_MASTER_PORT, with a PortConstraint). Each
 * option pairs a name, a description, a syntax hint, a default and a function that turns text into
 * the value. Getters read the current values, and overriedMasterPort replaces the port from text.
 * The static helpers build a default instance to reach the option set, as the benchmark
 * configuration does.
 */
package org.meldevio.verifiercloud.client.configuration.common;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.io.PrintWriter;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.NetworkConstants;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.Configuration;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints.PortConstraint;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringNotNullFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToIntegerFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToLevelFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public final class ClientConfiguration extends Configuration {
    public static final String LOGLEVEL = "loglevel";
    /**
     * The syntax hint is Logger.POSSIBLE_SETTINGS joined with '|' inside parentheses; the last
     * argument is a second name string passed to the option.
     */
    private final ConfigurationOption<Level> logLevel = new DefaultConfigurationOption<>(
            LOGLEVEL,
            "Sets the log level.",
            "(" + Joiner.on("|").join(Logger.POSSIBLE_SETTINGS) + ")",
            Level.FINE, new StringToLevelFunction(), "logLevel");

    /**
     * This public constant is passed as the second name of the master option, whose primary name
     * is "master", so code that uses MASTER refers to "connectionBuilderHost" rather than
     * "master".
     */
    public static final String MASTER = "connectionBuilderHost";
    private static final String MASTER__OPTIOAN_NAME = "master";
    private final ConfigurationOption<String> master = new DefaultConfigurationOption<>(
            MASTER__OPTIOAN_NAME,
            "Sets the hostname of the master to connect to.", "<hostname>",
            "localhost", new StringNotNullFunction(), MASTER);

    public static final String MASTER_PORT_ENV_VAR = "VCLOUD_MASTER_PORT";
    public static final String MASTER_PORT = "master-port";
    /**
     * The PortConstraint is passed alongside the integer parser, and "connectionBuilderPort" is
     * passed as the second name, as with the host option.
     */
    private final ConfigurationOption<Integer> masterPort = new DefaultConfigurationOption<>(
            MASTER_PORT,
            "Sets the port number at the master used by the client to connect to the master.",
            "<port>", NetworkConstants.CLIENT_TO_MASTER_PORT, new StringToIntegerFunction(),
            new PortConstraint(), "connectionBuilderPort");

    /**
     * Only these three options are reported by getAllConfigurationOptions, and they are listed in
     * the order log level, host, port.
     */
    private final ImmutableSet<ConfigurationOption<?>> options =
            ImmutableSet.of(logLevel, master, masterPort);

    public Level getLogLevel() {
        return logLevel.getValue();
    }

    public String getMasterHostName() {
        return master.getValue();
    }

    /**
     * The port is taken as text so the option's own conversion applies; callers must handle
     * InvalidOptionException, which setValue declares.
     */
    public void overriedMasterPort(String value) throws InvalidOptionException {
        masterPort.setValue(value);
    }

    @Override
    public ImmutableSet<ConfigurationOption<?>>
            getAllConfigurationOptions() {
        return options;
    }

    public static ImmutableSet<ConfigurationOption<?>> getConfigurationOptions() {
        return new ClientConfiguration().getAllConfigurationOptions();
    }

    /**
     * This method writes a header and all known options to the writer.
     *
     * @param writer the reference to the writer
     */
    @Override
    public void write(final PrintWriter writer) {
        // The three header lines are written by a single println using embedded newlines, followed
        // by a blank line.
        writer.println("# This is the general client configuration.\n" +
                       "# There are additional files for some clients that\n" +
                       "# contain the specific configuration.");
        writer.println();

        super.write(writer);
    }

    public static DefaultConfigurationBuilder<ClientConfiguration> getDefaultConfigurationBuilder() {
        return new DefaultConfigurationBuilder<ClientConfiguration>() {

            @Override
            public ClientConfiguration getDefaultConfiguration() {
                return new ClientConfiguration();
            }
        };
    }

    /**
     * Builds the option description text from a fresh default instance through the inherited
     * buildOptionsString, so it shows defaults rather than any values loaded at runtime.
     */
    public static String getOptions() {
        return buildOptionsString(getConfigurationOptions());
    }
}
