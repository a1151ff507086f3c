/*
 * Declares the CPAchecker client's settings as typed configuration options. Each option pairs a
 * key constant with a description, example-value text, a default value and a string parser, and
 * some also take a constraint or a type token. All option fields are gathered into the options set
 * that getAllConfigurationOptions returns to the base class. The static helpers build a fresh
 * default instance to reach that set, produce the options text or supply a default builder. Field
 * order matters, because outputDir's initializer reads cpaCheckerDir and the options set reads
 * every option field.
 */
package org.meldevio.verifiercloud.client.configuration.cpachecker;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.TypeLiteral;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.Configuration;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.GenericTypeConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints.GlobPatternConstraint;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints.PositiveIntegerConstraint;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringNotNullFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToBooleanFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToImmutableListeFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToImmutableSetFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToIntegerFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToMemoryUnitFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToOptionalFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToPathFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToSchedulingPriorityFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToTimeIntervalFunction;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class CPAcheckerConfiguration extends Configuration {

  public static final String CPA_CHECKER_DIR = "cpachecker-dir";
  /**
   * Defaults to the current directory "."; StringToPathFunction turns the configured string into a
   * Path.
   */
  private final ConfigurationOption<Path> cpaCheckerDir =
      new DefaultConfigurationOption<>(
          CPA_CHECKER_DIR,
          "Sets the path to the CPAchecker base directory.",
          "path/to/cpaChecker",
          Paths.get("."),
          new StringToPathFunction(),
          Path.class);

  public static final String OUTPUT_DIR = "output-dir";
  /**
   * Must stay below cpaCheckerDir because its description calls cpaCheckerDir.getName() while
   * fields are being initialized. A TypeLiteral is passed because Optional<Path> cannot be given
   * as a plain Class token.
   */
  private final ConfigurationOption<Optional<Path>> outputDir =
      new GenericTypeConfigurationOption<>(
          OUTPUT_DIR,
          "Target directory for files produced by CPAchecker run."
              + "If absent, value of "
              + cpaCheckerDir.getName()
              + "is used.",
          "- | path/to/directory",
          Optional.<Path>absent(),
          new StringToOptionalFunction(new StringToPathFunction()),
          new TypeLiteral<Optional<Path>>() {});

  public static final String INPUT_FILE = "input";
  /**
   * Uses the same "." default and Path parser as cpaCheckerDir.
   */
  private final ConfigurationOption<Path> inputFile =
      new DefaultConfigurationOption<>(
          INPUT_FILE,
          "Sets the input file for CPAchecker.",
          "path/to/input-file.c",
          Paths.get("."),
          new StringToPathFunction(),
          Path.class);

  public static final String REQUIRED_FILES = "requiredFiles";
  /**
   * The value is split on commas and each part goes through StringNotNullFunction. The result is
   * an ImmutableSet, so "lib,lib,config" holds only two entries. The default names four entries.
   */
  private final ConfigurationOption<ImmutableSet<String>> requiredFiles =
      new GenericTypeConfigurationOption<>(
          REQUIRED_FILES,
          "Comma separated list of paths to files and directories required for CPAchecker execution.",
          "[program1,program2,...]",
          ImmutableSet.of("cpachecker.jar", "config", "lib", "scripts"),
          new StringToImmutableSetFunction(new StringNotNullFunction(), ","),
          new TypeLiteral<ImmutableSet<String>>() {});

  public static final String TIME_LIMITATION = "timeLimitation";
  /**
   * Defaults to 30 minutes, and StringToTimeIntervalFunction parses the value. Per the
   * description, a bare number is read as seconds.
   */
  private final ConfigurationOption<TimeInterval> timeLimitation =
      new DefaultConfigurationOption<>(
          TIME_LIMITATION,
          "Time limitation. Will try to interprete input. If no units are given, seconds are assumed.",
          "[1d] [1h] [1min] 1[s]",
          TimeInterval.minutes(30),
          new StringToTimeIntervalFunction(),
          TimeInterval.class);

  public static final String MEMORY = "memory-requirement-limitation";
  /**
   * Defaults to one gigabyte; StringToMemoryUnitFunction parses the value.
   */
  private final ConfigurationOption<MemoryUnit> memoryRequirementLimitation =
      new DefaultConfigurationOption<>(
          MEMORY,
          "Memory available to the run.",
          "[0-9]+ [KMG]",
          MemoryUnit.gigabyte(1),
          new StringToMemoryUnitFunction(),
          MemoryUnit.class);

  public static final String CORES = "cores-requirement-limitation";
  /**
   * Defaults to 1. A PositiveIntegerConstraint is passed in the slot where other options pass a
   * type token.
   */
  private final ConfigurationOption<Integer> coresRequirementLimitation =
      new DefaultConfigurationOption<>(
          CORES,
          "Number of cores available to the run.",
          "[1-9][0-9]*",
          1,
          new StringToIntegerFunction(),
          new PositiveIntegerConstraint());

  public static final String CPU_MODEL = "cpu-model";
  /**
   * An empty list by default, meaning no particular CPU model is required. Being a list, unlike
   * requiredFiles, it keeps order and repeated entries.
   */
  private final ConfigurationOption<ImmutableList<String>> cpuModel =
      new GenericTypeConfigurationOption<>(
          CPU_MODEL,
          "Part of the CPU model required to execute this Run or empty, if no specific CPU model is required. Format is a comma seperated list.",
          "[cpuModel1,cpuModel2,...]",
          ImmutableList.<String>of(),
          new StringToImmutableListeFunction(new StringNotNullFunction(), ","),
          new TypeLiteral<ImmutableList<String>>() {});

  public static final String RESULT_FILE_PATTERN = "resultFilePattern";
  /**
   * Defaults to "**", and GlobPatternConstraint is applied to the configured string.
   */
  private final ConfigurationOption<String> resultFilePattern =
      new DefaultConfigurationOption<>(
          RESULT_FILE_PATTERN,
          "Glob pattern of resul files that should be transported back to the client.",
          "pattern",
          "**",
          new StringNotNullFunction(),
          new GlobPatternConstraint());

  public static final String USERNAME = "username";
  /**
   * Absent by default; a given string is wrapped in an Optional after the not-null function.
   */
  private final ConfigurationOption<Optional<String>> username =
      new GenericTypeConfigurationOption<>(
          USERNAME,
          "Give a specific username to amend the default username. May be omitted.",
          "-",
          Optional.<String>absent(),
          new StringToOptionalFunction(new StringNotNullFunction()),
          new TypeLiteral<Optional<String>>() {});
  public static final String PRIORITY = "priority";
  /**
   * The example text joins every SchedulingPriority constant with " | ", so it follows changes to
   * that enum. The default is LOW, and neither a type token nor a constraint is passed.
   */
  private final ConfigurationOption<SchedulingPriority> priority =
      new DefaultConfigurationOption<>(
          PRIORITY,
          "The priority of the run.",
          Joiner.on(" | ").join(SchedulingPriority.values()),
          SchedulingPriority.LOW,
          new StringToSchedulingPriorityFunction());

  public static final String DETACH = "detach";
  /**
   * False by default; StringToBooleanFunction parses the value.
   */
  private final ConfigurationOption<Boolean> detach =
      new DefaultConfigurationOption<>(
          DETACH,
          "Only sumbit verification task and do not wait for result.",
          "true | false",
          false,
          new StringToBooleanFunction());

  /**
   * Only options listed here are returned by getAllConfigurationOptions, so a new option field
   * must also be added here. This initializer reads every option field, so it has to stay below
   * all of them.
   */
  private final ImmutableSet<ConfigurationOption<?>> options =
      ImmutableSet.of(
          cpaCheckerDir,
          outputDir,
          inputFile,
          requiredFiles,
          priority,
          timeLimitation,
          memoryRequirementLimitation,
          coresRequirementLimitation,
          cpuModel,
          resultFilePattern,
          username,
          detach);

  @Override
  public ImmutableSet<ConfigurationOption<?>> getAllConfigurationOptions() {
    return options;
  }

  /**
   * The options are instance fields, so a throwaway default instance is built to reach them. Each
   * call therefore creates new option objects.
   */
  public static ImmutableSet<ConfigurationOption<?>> getConfigurationOptions() {
    return new CPAcheckerConfiguration().getAllConfigurationOptions();
  }

  @Override
  public void write(PrintWriter writer) {

    writer.println(
        "# The general client configuration file is Config. This is the CPAchecker client specific configuration:");
    writer.println();
    super.write(writer);
  }

  /**
   * Returns an anonymous builder whose default configuration is a newly constructed instance,
   * holding every option at its declared default.
   */
  public static DefaultConfigurationBuilder<CPAcheckerConfiguration>
      getDefaultConfigurationBuilder() {
    return new DefaultConfigurationBuilder<CPAcheckerConfiguration>() {

      @Override
      public CPAcheckerConfiguration getDefaultConfiguration() {
        return new CPAcheckerConfiguration();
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
