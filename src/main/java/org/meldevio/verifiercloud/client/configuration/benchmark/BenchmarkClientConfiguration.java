/*
 * Holds the benchmark-client settings, one boolean option named print-new-files that defaults to
 * false and is parsed from text by StringToBooleanFunction. getAllConfigurationOptions exposes the
 * option set, and the static helpers create a fresh default instance to reach it, so their results
 * never depend on a loaded file. write prints a header pointing to the general client
 * configuration before the inherited output.
 */
package org.meldevio.verifiercloud.client.configuration.benchmark;

import com.google.common.collect.ImmutableSet;

import java.io.PrintWriter;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.Configuration;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToBooleanFunction;

public final class BenchmarkClientConfiguration extends Configuration {
    public static final String PRINT_NEW_FILES = "print-new-files";

    private final ConfigurationOption<Boolean> printNewFiles = new DefaultConfigurationOption<>(
            PRINT_NEW_FILES,
            "Writes all paths of files created on the worker during the run execution into a file.",
            "(true|false)",
            false,
            new StringToBooleanFunction());

    /**
     * Only the options listed here are reported by getAllConfigurationOptions; an option declared
     * as a field but left out of this set would not be reported.
     */
    private final ImmutableSet<ConfigurationOption<?>> options = ImmutableSet.of(
            printNewFiles);

    @Override
    public ImmutableSet<ConfigurationOption<?>>
            getAllConfigurationOptions() {
        return options;
    }

    public static ImmutableSet<ConfigurationOption<?>> getConfigurationOptions() {
        // A new instance is created just to read its option set, so the options hold their
        // declared defaults rather than any values read elsewhere.
        return new BenchmarkClientConfiguration().getAllConfigurationOptions();
    }

    @Override
    public void write(final PrintWriter writer) {
        writer.println("# The general client configuration file is Config. This is the benchmark client specific configuration:");
        writer.println();

        // The header is printed before super.write so it appears at the top of the output.
        super.write(writer);
    }

    public static DefaultConfigurationBuilder<BenchmarkClientConfiguration> getDefaultConfigurationBuilder() {
        return new DefaultConfigurationBuilder<BenchmarkClientConfiguration>() {

            @Override
            public BenchmarkClientConfiguration getDefaultConfiguration() {
                return new BenchmarkClientConfiguration();
            }
        };
    }

    public static String getOptions() {
        return buildOptionsString(getConfigurationOptions());
    }
}
