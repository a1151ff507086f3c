/*
 * Declares the master's configuration options, each pairing a key with a help text, a value
 * syntax, a default and a function that turns the text form into a typed value, some with a
 * constraint on the result. The options are gathered into one set that the inherited configuration
 * logic receives through getAllConfigurationOptions. Typed getters read individual values for the
 * rest of the master. Static helpers build a fresh instance so the option list and the options
 * help string can be had without an existing configuration.
 */
package org.meldevio.verifiercloud.master.configuration;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.inject.TypeLiteral;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.networking.NetworkConstants;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.Configuration;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.GenericTypeConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints.PortConstraint;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.constraints.PositiveIntegerConstraint;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringNotNullFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToBooleanFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToIntegerFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToLevelFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToOptionalFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToPathFunction;

public class MasterConfiguration extends Configuration
{
  public static final String STD_OUT_LOGLEVEL = "loglevel";
  /**
   * The syntax hint is built from Logger.POSSIBLE_SETTINGS joined with '|', so it stays in step
   * with the levels the logger lists; the default is FINER.
   */
  private final ConfigurationOption<Level> stdoutLoglevel = new DefaultConfigurationOption<>(STD_OUT_LOGLEVEL,
      "Sets the log level for logging to standard out.",
      "(" + Joiner.on("|").join(Logger.POSSIBLE_SETTINGS) + ")",
      Level.FINER,
      new StringToLevelFunction(),
      "logLevel");
  
  public static final String FILE_LOGLEVEL = "file-loglevel";
  /**
   * The default OFF means file logging is disabled unless this key is given.
   */
  private final ConfigurationOption<Level> fileLoglevel = new DefaultConfigurationOption<>(FILE_LOGLEVEL,
      "Sets the log level for logging to a file. Does not log to file if set to OFF.",
      "(" + Joiner.on("|").join(Logger.POSSIBLE_SETTINGS) + ")",
      Level.OFF,
      new StringToLevelFunction());
  
  public static final String FILE_LOG_PATH = "file-log-path";
  /**
   * The default is a relative path, so it is resolved against the process working directory.
   */
  private final ConfigurationOption<Path> fileLogPath = new DefaultConfigurationOption<>(FILE_LOG_PATH,
      "Sets the path for a directory where log files are saved.",
      "<path>",
      Paths.get("master-logs"),
      new StringToPathFunction(),
      Path.class);
  
  public static final String COMPRESSED_FILE_LOGIN = "compressed-file-logging";
  private final ConfigurationOption<Boolean> compressedFileLogging = new DefaultConfigurationOption<>(COMPRESSED_FILE_LOGIN,
      "Sets whether the log file is compressed or not.",
      "(true | false)",
      false,
      new StringToBooleanFunction());
  
  /**
   * The default comes from Constants.DEFAULT_MASTER_WORKING_FOLDER, not from a literal here.
   */
  public static final String LOCAL_PATH = "local-path";
  private final ConfigurationOption<Path> localPath = new DefaultConfigurationOption<>(LOCAL_PATH,
      "Sets the path where the master stores files.",
      "<path>",
      Paths.get(Constants.DEFAULT_MASTER_WORKING_FOLDER),
      new StringToPathFunction(),
      Path.class);
  
  /**
   * Both listening ports take their defaults from NetworkConstants and pass through a
   * PortConstraint; they have no getter in this class.
   */
  public static final String WORKER_TO_MASTER_PORT = "worker-to-master-port";
  private final ConfigurationOption<Integer> workerToMasterPort = new DefaultConfigurationOption<>(WORKER_TO_MASTER_PORT,
      "Sets the port number where the master accepts connections from workers.",
      "port",
      NetworkConstants.WORKER_TO_MASTER_PORT,
      new StringToIntegerFunction(),
      new PortConstraint());
  
  public static final String CLIENT_TO_MASTER_PORT = "client-to-master-port";
  private final ConfigurationOption<Integer> clientToMasterPort = new DefaultConfigurationOption<>(CLIENT_TO_MASTER_PORT,
      "Sets the port number where the master accepts connections from clients.",
      "port",
      NetworkConstants.CLIENT_TO_MASTER_PORT,
      new StringToIntegerFunction(),
      new PortConstraint());
  
  public static final String ZIP_STORAGE_LOCATION = "zip-storage-location";
  /**
   * The TypeLiteral anonymous subclass records the full generic type Optional<Path>, which a plain
   * Class object cannot express. The default is absent, which turns off zip result storing.
   */
  @SuppressWarnings("unchecked")
  private final ConfigurationOption<Optional<Path>> zipOutputDir = new GenericTypeConfigurationOption<>(ZIP_STORAGE_LOCATION,
      "Sets a directory for zip file results. If no directory is given, no results are stored on the master.",
      "- | <path>",
      Optional.<Path>absent(),
      new StringToOptionalFunction<>(new StringToPathFunction()),
      new TypeLiteral<Optional<Path>>(){});
  
  public static final String REQUIRE_PING_REACHABILITY = "require-ping-reachability";
  /**
   * The default true means workers are pinged before a connection unless this is set to false.
   */
  private final ConfigurationOption<Boolean> requirePingReachability = new DefaultConfigurationOption<>(REQUIRE_PING_REACHABILITY,
      "If set to 'false', the master won't try to ping workers before establishing a connection. This can be helpful when ssh_config allows connecting to a host (e.g. via an additional hop). Defaults to 'true'.",
      "true | false",
      true,
      new StringToBooleanFunction());
  
  public static final String MAX_RUN_INPUT_FILES = "max-run-input-files";
  /**
   * A PositiveIntegerConstraint is attached to both file-count limits; the input limit defaults to
   * 50,000 and the result limit to 100,000.
   */
  private final ConfigurationOption<Integer> maxRunInputFiles = new DefaultConfigurationOption<>(MAX_RUN_INPUT_FILES,
      "Maximal number of input files for a run. Defaults to 50,000.",
      "<max number of input files>",
      50_000,
      new StringToIntegerFunction(),
      new PositiveIntegerConstraint());
  
  public static final String MAX_RUN_RESULT_FILES = "max-run-result-files";
  private final ConfigurationOption<Integer> maxRunResultFiles = new DefaultConfigurationOption<>(MAX_RUN_RESULT_FILES,
      "Maximal number of result files for a run. The value is set for all workers " +
      "started by the master." +
      "Defaults to 100,000.",
      "<max number of result files>",
      100_000,
      new StringToIntegerFunction(),
      new PositiveIntegerConstraint());
  
  public static final String ERROR_TRIGGER_COMMAND = "error-trigger-command";
  @SuppressWarnings("unchecked")
  private final ConfigurationOption<Optional<String>> errorTriggerCommand = new GenericTypeConfigurationOption<>(ERROR_TRIGGER_COMMAND,
      "Command beeing executed in case of an exception or dead lock.",
      "- | <command>",
      Optional.<String>absent(),
      new StringToOptionalFunction<>(new StringNotNullFunction()),
      new TypeLiteral<Optional<String>>(){});
  
  /**
   * Field initializers run in text order, so this set must stay below every option field; placed
   * above them it would see null fields, and ImmutableSet.of rejects null elements. An option left
   * out of this set is not returned by getAllConfigurationOptions, and the set keeps the order
   * written here.
   */
  private final ImmutableSet<ConfigurationOption<?>> options = ImmutableSet.<ConfigurationOption<?>>of(
      stdoutLoglevel,
      fileLoglevel,
      fileLogPath,
      compressedFileLogging,
      localPath,
      workerToMasterPort,
      clientToMasterPort,
      zipOutputDir,
      requirePingReachability,
      maxRunInputFiles,
      maxRunResultFiles,
      errorTriggerCommand
      );
  
  /**
   * Each getter returns the option's current typed value via getValue.
   */
  public Path getLocalPath() {
    return localPath.getValue();
  }
  
  public Level getLogLevel() {
    return stdoutLoglevel.getValue();
  }
  
  public Level getFileLogLevel() {
    return fileLoglevel.getValue();
  }
  
  public Path getFileLogPath() {
    return fileLogPath.getValue();
  }
  
  public boolean isLogFileCompressed() {
    return compressedFileLogging.getValue();
  }
  
  public Optional<String> getErrorTriggerCommand() {
    return errorTriggerCommand.getValue();
  }
  
  /**
   * Result storing counts as enabled exactly when a zip directory value is present; with the
   * absent default this returns false.
   */
  public boolean isZipRunResultStoringEnabled() {
    if (zipOutputDir.getValue().isPresent()) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Returns the same immutable set on every call, so callers cannot add or remove options.
   */
  @Override
  public ImmutableSet<ConfigurationOption<?>> getAllConfigurationOptions() {
    return options;
  }
  
  /**
   * The options are instance fields, so a throwaway instance is created just to read its option
   * set.
   */
  public static ImmutableSet<ConfigurationOption<?>> getConfigurationOptions() {
    return (new MasterConfiguration()).getAllConfigurationOptions();
  }
  
  /**
   * The anonymous builder returns a new MasterConfiguration on each call, so separate default
   * configurations share no option objects.
   */
  public static DefaultConfigurationBuilder<MasterConfiguration> getDefaultConfigurationBuilder() {
    return new DefaultConfigurationBuilder<MasterConfiguration>() {

      @Override
      public MasterConfiguration getDefaultConfiguration() {
        return new MasterConfiguration();
      }
    };
  }
  
  /**
   * Produces the help text from the option set of a fresh instance through the inherited
   * buildOptionsString.
   */
  public static String getOptions() {
    return buildOptionsString(getConfigurationOptions());
  }
}
