/*
 * Declares the info client's three settings as typed configuration options: output format, output
 * destination and repetition interval. Each option has a key, description, example text, default
 * value and string parser. They are gathered into the options set returned by
 * getAllConfigurationOptions. Static helpers create a default instance to reach that set, build
 * the options text or supply a default builder, and write prints a header and a blank line before
 * the inherited output.
 */
package org.meldevio.verifiercloud.client.configuration.infoclient;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.inject.TypeLiteral;

import java.io.PrintWriter;
import java.nio.file.Path;

import org.meldevio.verifiercloud.client.applications.infoclient.formatting.InfoClientOutputFormat;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.Configuration;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.GenericTypeConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToInfoClientoutputFormatFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToOptionalFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToPathFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToTimeIntervalFunction;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class InfoClientConfiguration extends Configuration {

  public static final String FORMAT = "format";
  /**
   * The example text lists every InfoClientOutputFormat constant joined with " | ". The default is
   * PLAIN.
   */
  private final ConfigurationOption<InfoClientOutputFormat> format =
      new DefaultConfigurationOption<>(
          FORMAT,
          "Sets the desired output format. Defaults to plaintext.",
          Joiner.on(" | ").join(InfoClientOutputFormat.values()),
          InfoClientOutputFormat.PLAIN,
          new StringToInfoClientoutputFormatFunction(),
          InfoClientOutputFormat.class);

  public static final String OUTPUT = "output";
  /**
   * Absent by default, which the description ties to writing on standard out. The Optional type
   * needs a TypeLiteral rather than a Class token.
   */
  private final ConfigurationOption<Optional<Path>> output =
      new GenericTypeConfigurationOption<>(
          OUTPUT,
          "Sets the output path. If value is '-' (default), output is written to standard out.",
          "- | <path>",
          Optional.<Path>absent(),
          new StringToOptionalFunction(new StringToPathFunction()),
          new TypeLiteral<Optional<Path>>() {});

  public static final String REPETITION_INTERVAL = "interval";
  /**
   * Unlike output, StringToOptionalFunction is given "0" as a second argument, matching the 0
   * alternative in the example text. The absent default stands for a single output with no
   * repetition, per the description.
   */
  private final ConfigurationOption<Optional<TimeInterval>> repetitionInterval =
      new GenericTypeConfigurationOption<>(
          REPETITION_INTERVAL,
          "Sets the time interval (in seconds) between repetitions of the output. If the interval given is invalid or < 1, the client terminates after one output.",
          "[0 | <interval>]",
          Optional.<TimeInterval>absent(),
          new StringToOptionalFunction(new StringToTimeIntervalFunction(), "0"),
          new TypeLiteral<Optional<TimeInterval>>() {});

  /**
   * Only these three options are returned by getAllConfigurationOptions. The initializer reads the
   * fields above, so it must stay below them.
   */
  private final ImmutableSet<ConfigurationOption<?>> options =
      ImmutableSet.of(format, output, repetitionInterval);

  @Override
  public ImmutableSet<ConfigurationOption<?>> getAllConfigurationOptions() {
    return options;
  }

  /**
   * Builds a throwaway default instance to reach its instance-field options.
   */
  public static ImmutableSet<ConfigurationOption<?>> getConfigurationOptions() {
    return new InfoClientConfiguration().getAllConfigurationOptions();
  }

  @Override
  public void write(PrintWriter writer) {

    writer.println(
        "# The general client configuration file is Config. This is the InfoClient specific configuration:");
    writer.println();
    super.write(writer);
  }

  /**
   * Each call to getDefaultConfiguration on the returned builder constructs a new instance with
   * every option at its default.
   */
  public static DefaultConfigurationBuilder<InfoClientConfiguration>
      getDefaultConfigurationBuilder() {
    return new DefaultConfigurationBuilder<InfoClientConfiguration>() {

      @Override
      public InfoClientConfiguration getDefaultConfiguration() {
        return new InfoClientConfiguration();
      }
    };
  }

  /**
   * Passes a fresh instance's option set to the inherited buildOptionsString.
   */
  public static String getOptions() {
    return buildOptionsString(getConfigurationOptions());
  }
}
