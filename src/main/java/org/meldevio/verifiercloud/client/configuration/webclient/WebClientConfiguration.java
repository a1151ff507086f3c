/*
 * Declares every setting of the web client as a typed option object holding a key, help text,
 * usage hint, default value, a parser from the raw string and, for some, a constraint on the
 * parsed value. The base Configuration reaches these options only through
 * getAllConfigurationOptions, which returns them as one ordered set. A handful of getters read
 * back the values this class itself needs, such as the logging and working-directory settings.
 * write prefixes a header before delegating to the base class, and the static builder hands out
 * fresh default instances.
 */
package org.meldevio.verifiercloud.client.configuration.webclient;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.TypeLiteral;

import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchHead;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevisionPattern;
import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.Configuration;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.GenericTypeConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints.GlobPatternConstraint;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints.MapNotEmptyConstraint;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints.PositiveIntegerConstraint;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints.RegexPatternConstraint;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints.SetConstraint;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringNotNullFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToBooleanFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToImmutableListeFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToImmutableMapFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToImmutableSetFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToIntegerFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToLevelFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToLimitationsFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToMemoryUnitFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToOptionalFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToPathFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToSchedulingPriorityFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToSvnRevisionPatternFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToTimeIntervalFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToUriFunction;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * A class extending {@link Configuration} for easy access of all available <code>Options</code> for the webclient
 * of VerifierCloud.
 */
public class WebClientConfiguration extends Configuration {

  /**
   * Key under which the base URL is read; the public constants in this class are the lookup keys,
   * while the option objects themselves are per-instance fields.
   */
  public static final String URL = "url";
  /**
   * Defaults to absent; the parser wraps the URI parser in an Optional parser, and the usage hint
   * advertises "-" as the way to leave the value unset. The anonymous TypeLiteral subclass keeps
   * the full generic type Optional<URI>, which a plain Class object cannot express because of
   * erasure.
   */
  private final ConfigurationOption<Optional<URI>> url = new GenericTypeConfigurationOption<>(URL,
      "The base url of the webclient. It is used to generate the generl help text page." +
          "If not set, it will be determined from the request URL.", "(-| URL)",
      Optional.<URI>absent(),
      new StringToOptionalFunction<>(new StringToUriFunction()),
      new TypeLiteral<Optional<URI>>() {});


  public static final String STATIC_CONTENT_URL = "staticContentUrl";
  /**
   * Built the same way as url, so absent again means the base URL is taken from the request
   * instead of being fixed in the configuration.
   */
  private final ConfigurationOption<Optional<URI>> staticContentUrl =
      new GenericTypeConfigurationOption<>(STATIC_CONTENT_URL,
          "The base url of the static content." +
              "If not set, it will be determined from the request URL.", "(-| URL)",
          Optional.<URI>absent(),
          new StringToOptionalFunction<>(new StringToUriFunction()),
          new TypeLiteral<Optional<URI>>() {});

  public static final String LOCAL_PATH = "local-path";
  /**
   * Default folder comes from Constants.DEFAULT_WEB_CLIENT_WORKING_FOLDER and is exposed through
   * getLocalPath.
   */
  private final ConfigurationOption<Path> localPath = new DefaultConfigurationOption<>(LOCAL_PATH,
      "Sets the path where the web client stores files.",
      "<path>", Paths.get(Constants.DEFAULT_WEB_CLIENT_WORKING_FOLDER),
      new StringToPathFunction(),
      Path.class);

  public static final String FILE_LOGLEVEL = "file-loglevel";
  /**
   * Usage text is derived from Logger.POSSIBLE_SETTINGS joined with "|", so with two settings A
   * and B it reads "(A|B)". Default OFF keeps file logging disabled until a level is configured.
   */
  private final ConfigurationOption<Level> fileLoglevel =
      new DefaultConfigurationOption<>(FILE_LOGLEVEL,
          "Sets the log level for logging to a file." +
              " Does not log to file if set to OFF.",
          "(" + Joiner.on("|").join(Logger.POSSIBLE_SETTINGS) + ")",
          Level.OFF,
          new StringToLevelFunction());

  public static final String FILE_LOG_PATH = "file-log-path";
  /**
   * A relative default "logfiles", so it resolves against whatever the process working directory
   * is.
   */
  private final ConfigurationOption<Path> fileLogPath = new DefaultConfigurationOption<>(FILE_LOG_PATH,
      "Sets the path of a directory where log files are stored.",
      "<path>", Paths.get("logfiles"),
      new StringToPathFunction(),
      Path.class);

  /**
   * Constant name and key spelling differ; the key string "compressed-file-logging" is what the
   * configuration file has to use.
   */
  public static final String COMPRESSED_FILE_LOGIN = "compressed-file-logging";
  /**
   * Read through isLogFileCompressed; default false.
   */
  private final ConfigurationOption<Boolean> compressedFileLogging =
      new DefaultConfigurationOption<>(COMPRESSED_FILE_LOGIN,
          "Sets whether the log file is compressed or not.",
          "(true | false)", false,
          new StringToBooleanFunction());

  public static final String GIT_REPOSITORY = "gitRepository";
  /**
   * Default is a relative path, resolved against the working directory like fileLogPath.
   */
  private final ConfigurationOption<Path> gitRepository = new DefaultConfigurationOption<>(GIT_REPOSITORY,
      "The path to the git repository of the programm to be executed by the webclient.",
      "path/to/git/repository",
      Paths.get("git/cpachecker"),
      new StringToPathFunction(),
      Path.class);

  public static final String GIT_REPOSITORY_AUTO_FETCH = "gitRepositoryAutoFetch";
  /**
   * Defaults to true, meaning new revisions are picked up without an explicit trigger.
   */
  private final ConfigurationOption<Boolean> gitRepositoryAutoFetch =
      new DefaultConfigurationOption<>(GIT_REPOSITORY_AUTO_FETCH,
          "If set to true the web client fetches new revisions automatically." +
              " If set to false this process musst be triggered. Default is true",
          "(true | false)", true,
          new StringToBooleanFunction(),
          Boolean.class);

  public static final String GIT_FETCH_COMMAND = "gitFetchCommand";
  /**
   * Held as a single unsplit string, unlike command and buildCommand which are parsed into token
   * lists.
   */
  private final ConfigurationOption<String> gitFetchCommand =
      new DefaultConfigurationOption<>(GIT_FETCH_COMMAND,
          "The command used to fetch new revisions from the svn repository into " +
              "the local git repository. Default is 'git svn fetch'",
          "<command>", "git svn fetch",
          new StringNotNullFunction());

  /**
   * Default glob patterns for requiredFilePatterns: the config and scripts directories, every file
   * with an extension directly under lib, and native libraries whose name contains "linux".
   */
  private static final ImmutableSet<String> CPA_CHECKER_PATHS_PATTERNS =
      ImmutableSet.of("config", "lib/native/*linux*", "lib/*.*", "scripts");

  public static final String REQUIRED_FILE_PATTERNS = "requiredFilePatterns";
  /**
   * Input is split at commas into a set, so repeated entries collapse into one. SetConstraint
   * applies GlobPatternConstraint to each element, so one malformed pattern rejects the whole
   * value.
   */
  private final ConfigurationOption<ImmutableSet<String>> requiredFilePatterns =
      new GenericTypeConfigurationOption<>(REQUIRED_FILE_PATTERNS,
          "Comma separated list of paths to files and directories relative" +
              " to the bath path of the repository required to execute the tool. " +
              "Glob patterns can be used. For files created by the build command use " +
              "buildCommandResultFiles. Default is configuration for CPAchecker. " +
              "All allowed config files and the default spec file must be part of this options or " +
              "buildCommandResultFiles.",
          "[path1,path2,...]", CPA_CHECKER_PATHS_PATTERNS,
          new StringToImmutableSetFunction<>(new StringNotNullFunction(), ","),
          new SetConstraint<String>(new GlobPatternConstraint()),
          new TypeLiteral<ImmutableSet<String>>() {});

  public static final String COMMAND = "command";
  /**
   * Parsed with a single space as separator, so "scripts/cpa.sh -secureMode" yields the
   * two-element default list; an argument that itself contains a space cannot be expressed.
   */
  private final ConfigurationOption<ImmutableList<String>> command =
      new GenericTypeConfigurationOption<>(COMMAND,
          "Sets the path to the program/script that should be called.",
          "path/to/program", ImmutableList.of("scripts/cpa.sh", "-secureMode"),
          new StringToImmutableListeFunction(new StringNotNullFunction(), " "),
          new TypeLiteral<ImmutableList<String>>() {});

  public final static String ALLOWED_REVISIONS_AND_BRANCHES =
      "allowedRevisionsAndBranches";
  /**
   * Each comma-separated entry is turned into an SvnRevisionPattern by its own parser. The default
   * set holds one entry, the head of the trunk branch, so only that is allowed until the option is
   * configured.
   */
  private final ConfigurationOption<ImmutableSet<SvnRevisionPattern>> allowedRevisionsAndBranches
      = new GenericTypeConfigurationOption<>(ALLOWED_REVISIONS_AND_BRANCHES,
      "Comma separated list of tags and tupels of a svn branch and revision" +
          " number of the tool allowed to be executed by the web client." +
          " The branch can also be the trunk and 'HEAD' is a possible options " +
          "for the revision number. If the revision number is '*'" +
          "all revisions of this branch are allowed.", "[tag1,branch1:rev1,branch2:rev2,tag2,...]",
      ImmutableSet.<SvnRevisionPattern>of(new SvnBranchHead("trunk")),
      new StringToImmutableSetFunction<>(new StringToSvnRevisionPatternFunction(), ","),
      new TypeLiteral<ImmutableSet < SvnRevisionPattern >>() {
      });

   public final static String ALLOWED_OPTIONS = "allowedOptions";
  /**
   * Default is an empty set, so no property is whitelisted unless listed explicitly.
   */
  private final ConfigurationOption<ImmutableSet<String>> allowedOptions =
      new GenericTypeConfigurationOption<>(ALLOWED_OPTIONS,
          "White listed properties that can not cause security problems.",
          "[prop1,prop2,...]", ImmutableSet.<String>of() ,
          new StringToImmutableSetFunction<>(new StringNotNullFunction(), ","),
          new TypeLiteral<ImmutableSet<String>>() {
          });

  /**
   * Anchored at both ends, so the whole name must consist of letters, digits and the characters
   * listed after them; for example "predicateAnalysis" matches while "../x" fails because '.' and
   * '/' are not in the class.
   */
  @VisibleForTesting
  public final static String DEFAULT_CONFIG_FILES_PATTERN =
      "^[a-zA-Z0-9-+]+$";
  public final static String CONFIG_SPEC_PATTERN = "configAndSpecPattern";
  /**
   * RegexPatternConstraint checks the configured string as a regular expression; the default is
   * the anchored pattern above.
   */
  private final ConfigurationOption<String> configAndSpecPattern =
      new DefaultConfigurationOption<>(CONFIG_SPEC_PATTERN,
          "Regular expression of allowed configurations and specifications." +
              "Default is " + DEFAULT_CONFIG_FILES_PATTERN + ".",
          "[regular expression]",
          DEFAULT_CONFIG_FILES_PATTERN,
          new StringNotNullFunction(),
          new RegexPatternConstraint());

  public static final String DISALLOWED_SPEC_CONFIG =
      "disallowedSpecAndConfig";
  /**
   * Comma-separated like allowedOptions, but the default is non-empty: "setprop" and "config" are
   * rejected unless the option replaces them.
   */
  private final ConfigurationOption<ImmutableSet<String>> disallowedSpecAndConfig =
      new GenericTypeConfigurationOption<>(DISALLOWED_SPEC_CONFIG,
          "Black listed strings that musst not be used as configuration or " +
              "specification names because of security problems. " +
              "Default is 'setprop', 'config'.",
          "[name1,name2,...]", ImmutableSet.of("setprop", "config"),
          new StringToImmutableSetFunction<>(new StringNotNullFunction(), ","),
          new TypeLiteral<ImmutableSet<String>>() {
          });


  public static final String NORMAL_PRIORITY = "normalPriority";
  /**
   * Usage hint lists all SchedulingPriority values joined with " | "; default IDLE, one step apart
   * from premiumPriority's LOW.
   */
  private final ConfigurationOption<SchedulingPriority> normalPriority =
      new DefaultConfigurationOption<>(NORMAL_PRIORITY,
          "The normal scheduling priority of runs submitted by the web client." +
              "Default is " + SchedulingPriority.IDLE + ".",
          Joiner.on(" | ").join(SchedulingPriority.values()),
          SchedulingPriority.IDLE,
          new StringToSchedulingPriorityFunction());

  public static final String PREMIUM_PRIORITY = "premiumPriority";
  /**
   * Same parser and usage as normalPriority with default LOW.
   */
  private final ConfigurationOption<SchedulingPriority> premiumPriority =
      new DefaultConfigurationOption<>(PREMIUM_PRIORITY,
          "The permium scheduling priority of runs submitted by the web client." +
              "Default is " + SchedulingPriority.LOW + ".",
          Joiner.on(" | ").join(SchedulingPriority.values()),
          SchedulingPriority.LOW,
          new StringToSchedulingPriorityFunction());

  /**
   * ImmutableMap.of keeps insertion order, so "low" is the first entry and therefore the default
   * named in the option text. The tiers grow in time (5, 10, 15 minutes) and memory (2, 7, 15 GB)
   * while all keep 2 cores; "high" at 15 min, 15 GB and 2 cores stays within the defaults of
   * timeLimitation (25 min), memoryRequirementLimitation (15 GB) and coresRequirementLimitation
   * (8).
   */
  private final static ImmutableMap<String, Limitations> defaultPreDefinedLimitations =
      ImmutableMap.<String, Limitations>of("low",
          LimitationsBuilder.from(TimeInterval.minutes(5)) // 300 seconds
                .setMemoryLimit(MemoryUnit.gigabyte(2))
                .setCoreLimit(2)
                .build(),
          "medium",
          LimitationsBuilder.from(TimeInterval.minutes(10))
                .setMemoryLimit(MemoryUnit.gigabyte(7))
                       .setCoreLimit(2)
                       .build(),
          "high",
          LimitationsBuilder.from(TimeInterval.minutes(15))
                       .setMemoryLimit(MemoryUnit.gigabyte(15))
                       .setCoreLimit(2)
                       .build());

  public static final String PRE_DEFINED_LIMITATIONS = "preDefinedLimitations";
  /**
   * Keys are plain names and values go through StringToLimitationsFunction, as in
   * low=(120s,512MB,2). MapNotEmptyConstraint rejects an empty map, so at least one named tier has
   * to exist.
   */
  private final ConfigurationOption<ImmutableMap<String, Limitations>> preDefinedLimitations =
      new GenericTypeConfigurationOption<>(PRE_DEFINED_LIMITATIONS,
          "Non empty comma separated list of pairs of name and limitations." +
              " Limitations are a tupel of time limitation, memory limitaion " +
              "and core limitation e.g low=(120s,512MB,2)." +
              " Will try to interprete input." +
              " If no units are given, seconds and bytes are assumed." +
              "The first given limitations is the default." +
              " All values should not be greater than the maximum allowed limiations.",
          "[name1=(time1, memory1, core1), name2=(time2, memory2, core2)...]",
          defaultPreDefinedLimitations,
          new StringToImmutableMapFunction<>(
              new StringNotNullFunction(),
              new StringToLimitationsFunction()),
          new MapNotEmptyConstraint(),
          new TypeLiteral<ImmutableMap<String, Limitations>>() {
          });

  public static final String TIME_LIMITATION = "timeLimitation";
  /**
   * Default of 25 minutes is 1500 seconds, above the 15 minutes of the largest predefined tier.
   */
  private final ConfigurationOption<TimeInterval> timeLimitation =
      new DefaultConfigurationOption<>(TIME_LIMITATION,
          "Maximum time limitation." +
              " Will try to interprete input." +
              " If no units are given, seconds are assumed." +
              "Users of the web client cmay set a lower limit.",
          "[1d] [1h] [1min] 1[s]",
          TimeInterval.minutes(25),
          new StringToTimeIntervalFunction());

  public static final String MEMORY_LIMITATION = "memoryRequirementLimitation";
  /**
   * Default of 15 GB matches the memory of the "high" tier exactly.
   */
  private final ConfigurationOption<MemoryUnit> memoryRequirementLimitation =
      new DefaultConfigurationOption<>(MEMORY_LIMITATION,
          "Maximum memory available to the run." +
              "Users of the web client cmay set a lower limit.",
          "[0-9]+ [KMG]",
          MemoryUnit.gigabyte(15),
          new StringToMemoryUnitFunction(),
          MemoryUnit.class);

  public static final String CORE_LIMITATION = "coresRequirementLimitation";
  /**
   * PositiveIntegerConstraint rejects zero and negative counts; default 8.
   */
  private final ConfigurationOption<Integer> coresRequirementLimitation =
      new DefaultConfigurationOption<>(CORE_LIMITATION,
          "Maximum number of cores available to runs. " +
              "Users of the web client cmay set a lower limit.",
          "[1-9][0-9]*", 8,
          new StringToIntegerFunction(),
          new PositiveIntegerConstraint());

  public static final String BUILD_COMMAND = "buildCommand";
  /**
   * Unlike url this Optional defaults to present, so a build step runs unless "-" is configured.
   * The ${revision} placeholder is stored literally in the list and only substituted where the
   * command is used.
   */
  private final ConfigurationOption<Optional<ImmutableList<String>>> buildCommand =
      new GenericTypeConfigurationOption<>(BUILD_COMMAND,
          "Sets the optional command that builds the tool." +
              " The used program musst be available on the workers. " +
              "${revision} is replaced with the revision number." +
              "Default is ant 'jar -Dversion.revision=${revision}'.",
          "[build command | -]",
          Optional.<ImmutableList<String>>of(ImmutableList.of("ant", "jar", "-Dversion.revision=${revision}")),
          new StringToOptionalFunction<>(
              new StringToImmutableListeFunction(
                  new StringNotNullFunction(), " ")),
          new TypeLiteral<Optional<ImmutableList<String>>>() {});

  /**
   * Default sources for building: the src and build directories, the build file, and jar and xml
   * files directly under lib.
   */
  private static final ImmutableSet<String> CPA_CHECKER_BUILD_PATH_PATTERNS =
      ImmutableSet.of("src", "lib/*.jar", "lib/*.xml", "build", "build.xml");

  /**
   * Key keeps the lowercase "r" in "required", matching the field name.
   */
  public static final String BUILD_COMMAND_REQUIRED_FILE_PATTERNS = "buildCommandrequiredFilePatterns";
  /**
   * Same splitting and per-element glob check as requiredFilePatterns, but lists what the build
   * needs instead of what the run needs.
   */
  private final ConfigurationOption<ImmutableSet<String>> buildCommandrequiredFilePatterns =
      new GenericTypeConfigurationOption<>(BUILD_COMMAND_REQUIRED_FILE_PATTERNS,
          "Comma separated list of paths to " +
              " files and directories relative to the bath path of the repository required" +
              " to build the tool." +
              "Default is configuration for CPAchecker.",
          "[path1,path2,...]", CPA_CHECKER_BUILD_PATH_PATTERNS,
          new StringToImmutableSetFunction<>(new StringNotNullFunction(), ","),
          new SetConstraint<String>(new GlobPatternConstraint()),
          new TypeLiteral<ImmutableSet<String>>() {
          });

  public static final String BUILD_COMMAND_RESULT_FILES = "buildCommandResultFiles";
  /**
   * Default covers the built jar plus everything under lib/java/runtime; per the help text these
   * files only matter when buildCommand is present.
   */
  private final ConfigurationOption<ImmutableSet<String>> buildCommandResultFiles =
      new GenericTypeConfigurationOption<>(BUILD_COMMAND_RESULT_FILES,
          "Sets the result paths of the build command." +
              " This files are available to runs started by the web client." +
              "Glob patterns are allowed." +
              "Ignored if no build command is set." +
              "All allowed config files and the default spec file must be part of this options or " +
              "requiredFilePatterns.",
          "[path1,path2,..]", ImmutableSet.of("cpachecker.jar", "lib/java/runtime/*"),
          new StringToImmutableSetFunction<>(new StringNotNullFunction(), ","),
          new SetConstraint<String>(new GlobPatternConstraint()),
          new TypeLiteral<ImmutableSet<String>>() {
          });

  public static final String BUILD_COMMAND_TIME_LIMITATION =
      "buildCommandTimeLimitation";
  /**
   * Default 5 minutes (300 seconds), five times shorter than the run maximum in timeLimitation.
   */
  private final ConfigurationOption<TimeInterval> buildCommandTimeLimitation =
      new DefaultConfigurationOption<>(BUILD_COMMAND_TIME_LIMITATION,
          "Time limitation of build runs." +
              " Will try to interprete input." +
              " If no units are given, seconds are assumed.",
          "[1d] [1h] [1min] 1[s]",
          TimeInterval.minutes(5),
          new StringToTimeIntervalFunction(),
          TimeInterval.class);

  public static final String BUILD_COMMAND_MEMORY_LIMITATION =
      "buildCommandMemoryRequirementLimitation";
  /**
   * Default 1 GB, far below the 15 GB allowed for normal runs.
   */
  private final ConfigurationOption<MemoryUnit> buildCommandMemoryRequirementLimitation =
      new DefaultConfigurationOption<>(BUILD_COMMAND_MEMORY_LIMITATION,
          "Maximum memory available to build runs.", "[0-9]+ [KMG]",
          MemoryUnit.gigabyte(1),
          new StringToMemoryUnitFunction(),
          MemoryUnit.class);

  /**
   * Key "buildCommandCoresLimitation" differs in wording from the field name; configuration files
   * must use the key.
   */
  public static final String BUILD_COMMAND_CORE_LIMITATION =
      "buildCommandCoresLimitation";
  /**
   * PositiveIntegerConstraint applies as for run cores; default 2.
   */
  private final ConfigurationOption<Integer> buildCommandCoresRequirementLimitation =
      new DefaultConfigurationOption<>(BUILD_COMMAND_CORE_LIMITATION,
          "Maximum number of cores available to build runs. ", "[1-9][0-9]*", 2,
          new StringToIntegerFunction(),
          new PositiveIntegerConstraint());

  public static final String BUILD_COMMAND_CPU_MODELS =
      "buildCommandCpuModels";
  /**
   * Split at commas, unlike command which splits at spaces; the empty default means no CPU model
   * is required.
   */
  private final ConfigurationOption<ImmutableList<String>> buildCommandCpuModels =
      new GenericTypeConfigurationOption<>(BUILD_COMMAND_CPU_MODELS,
          "Parts of CPU models names required to execute build runs" +
              " or empty, if no specific CPU model is required.",
          "cpu1,cpu2,cpu3,...",
          ImmutableList.<String>of(),
          new StringToImmutableListeFunction(new StringNotNullFunction(), ","),
          new TypeLiteral<ImmutableList<String>>() {
          });

  public static final String BUILD_COMMAND_SCHEDULING_PRIORITY = "buildCommandSchedulingPriority";
  /**
   * Default HIGH, above both run priorities (IDLE and LOW).
   */
  private final ConfigurationOption<SchedulingPriority> buildCommandSchedulingPriority =
      new DefaultConfigurationOption<>(BUILD_COMMAND_SCHEDULING_PRIORITY,
          "The scheduling priority of build commands." +
              "Default is " + SchedulingPriority.HIGH + ".",
          Joiner.on(" | ").join(SchedulingPriority.values()),
          SchedulingPriority.HIGH,
          new StringToSchedulingPriorityFunction());

  public static final String MASTER_INFO_REFRESH_INTERVAL = "masterInfoRefreshInterval";
  /**
   * Default 5 seconds, the same value as runStatesCacheValidity.
   */
  private final ConfigurationOption<TimeInterval> masterInfoRefreshInterval =
      new DefaultConfigurationOption<>(MASTER_INFO_REFRESH_INTERVAL,
          "The refresh intercal of the master information HTML page." +
              " Will try to interprete input." +
              " If no units are given, seconds are assumed.",
          "[1d] [1h] [1min] 1[s]",
          TimeInterval.seconds(5),
          new StringToTimeIntervalFunction());

  public static final String RUN_STATES_CACHE_VALIDITY = "runStatesCacheValidity";
  /**
   * Caps how long a cached run state is reused; default 5 seconds.
   */
  private final ConfigurationOption<TimeInterval> runStatesCacheValidity =
      new DefaultConfigurationOption<>(RUN_STATES_CACHE_VALIDITY,
          "The maximum time cached run state values are valid. " +
              " If no units are given, seconds are assumed.",
          "[1d] [1h] [1min] 1[s]",
          TimeInterval.seconds(5),
          new StringToTimeIntervalFunction());

  public final static String USERNAME = "username";
  /**
   * Defaults to present with "webclient"; configuring "-" per the usage hint yields absent.
   */
  private final ConfigurationOption<Optional<String>> username =
      new GenericTypeConfigurationOption<>(USERNAME,
          "Give a specific username to amend the default username. May be omitted.",
          "<username> | -",
          Optional.of("webclient"),
          new StringToOptionalFunction<>(new StringNotNullFunction()),
          new TypeLiteral<Optional<String>>() {});

  public final static String ERROR_TRIGGER_COMMAND = "error-trigger-command";
  /**
   * Absent by default, so nothing is executed on an exception or deadlock unless a command is
   * configured.
   */
  private final ConfigurationOption<Optional<String>> errorTriggerCommand =
      new GenericTypeConfigurationOption<>(ERROR_TRIGGER_COMMAND,
          "Command beeing executed in case of an exception or dead lock.",
          "- | <command>",
          Optional.<String>absent(),
          new StringToOptionalFunction<>(new StringNotNullFunction()),
          new TypeLiteral<Optional<String>>() {});


  /**
   * Returns every option field of this class. A new option field that is not added here is not
   * part of the returned set.
   */
  @Override
  public ImmutableSet<ConfigurationOption<?>> getAllConfigurationOptions() {
    // ImmutableSet.of keeps the given order, so the grouping below (logging, repository, run
    // limits, build settings, refresh intervals) is the order in which the set is iterated.
    return ImmutableSet.of(
        url,
        staticContentUrl,
        localPath,
        fileLoglevel,
        fileLogPath,
        compressedFileLogging,

        gitRepository,
        gitRepositoryAutoFetch,
        gitFetchCommand,
        requiredFilePatterns,

        command,

        allowedRevisionsAndBranches,
        allowedOptions,
        configAndSpecPattern,
        disallowedSpecAndConfig,

        normalPriority,
        premiumPriority,
        preDefinedLimitations,
        timeLimitation,
        memoryRequirementLimitation,
        coresRequirementLimitation,

        buildCommand,
        buildCommandrequiredFilePatterns,
        buildCommandResultFiles,
        buildCommandTimeLimitation,
        buildCommandMemoryRequirementLimitation,
        buildCommandCoresRequirementLimitation,
        buildCommandCpuModels,
        buildCommandSchedulingPriority,

        masterInfoRefreshInterval,
        runStatesCacheValidity,

        username,

        errorTriggerCommand
       );
  }

  /**
   * Returns the parsed value of localPath; the remaining options have no getter in this class.
   */
  public Path getLocalPath() {
    return localPath.getValue();
  }

  /**
   * Level.OFF here, the default, means no file logging per the option's help text.
   */
  public Level getFileLogLevel() {
    return fileLoglevel.getValue();
  }

  /**
   * Directory for log files, relative "logfiles" unless configured.
   */
  public Path getFileLogPath() {
    return fileLogPath.getValue();
  }

  /**
   * Returns a primitive, so the Boolean value of the option is auto-unboxed.
   */
  public boolean isLogFileCompressed() {
    return compressedFileLogging.getValue();
  }

  /**
   * Absent unless a command was configured; callers must check presence before running it.
   */
  public Optional<String> getErrorTriggerCommand() {
    return errorTriggerCommand.getValue();
  }

  /**
   * Emits a header before the options so the written file identifies itself as the web client part
   * of the configuration.
   */
  @Override
  public void write(PrintWriter writer) {
    // Starts with "#" and is followed by a blank line so the header stays apart from the option
    // lines written by super.write.
    writer.println("# The general client configuration file is Config. This is the WebClient specific configuration:");
    writer.println();
    // Called after the header lines so they appear at the top of the output.
    super.write(writer);
  }

  /**
   * Each call returns a new builder, and the builder's getDefaultConfiguration constructs a fresh
   * instance with all defaults.
   */
  public static DefaultConfigurationBuilder<WebClientConfiguration> getDefaultConfigurationBuilder() {
    return new DefaultConfigurationBuilder<WebClientConfiguration>() {
      @Override
      public WebClientConfiguration getDefaultConfiguration() {
        // A new object per call, so option values changed on one instance do not leak into
        // another.
        return new WebClientConfiguration();
      }
    };
  }

}
