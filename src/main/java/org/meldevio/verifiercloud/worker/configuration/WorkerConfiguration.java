/*
 * Declares the worker's settings as typed option objects. Each one ties a command-line key, help
 * text, an argument hint, a default and a string parser, and some also add a constraint. The
 * options are gathered into one set that the Configuration base class works with, and a few
 * getters read single values back through getValue. Static helpers build a throwaway instance to
 * list the options or render their help text. They also hand out a builder whose default
 * configuration is a fresh instance holding only the declared defaults.
 */
package org.meldevio.verifiercloud.worker.configuration;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.inject.TypeLiteral;

import java.util.logging.Level;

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
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToImmutableSetFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToIntegerFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToLevelFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToOptionalFunction;

/**
 * Stores all configuration options of the worker.
 */
public class WorkerConfiguration extends Configuration {

	public static final String MASTER_HOSTNAME = "master";
	/**
	 * The hostname is kept as the given string with no further parsing, and getMasterHostName
	 * reads it back.
	 */
	private final ConfigurationOption<String> masterHostname = new DefaultConfigurationOption<>(
		MASTER_HOSTNAME,
		"Sets the hostname of the master to connect to.",
		"<hostname>",
		"",
		new StringNotNullFunction(),
		"connectionBuilderHost");

	public static final String MASTER_PORT = "master-port";
	/**
	 * The value is parsed to an Integer and checked by PortConstraint. When no value is given, it
	 * falls back to NetworkConstants.WORKER_TO_MASTER_PORT.
	 */
	private final ConfigurationOption<Integer> masterPort = new DefaultConfigurationOption<>(
		MASTER_PORT,
		"Sets the port number at the master used by the worker to connect to the master.",
		"<port>",
		NetworkConstants.WORKER_TO_MASTER_PORT,
		new StringToIntegerFunction(),
		new PortConstraint(),
		"connectionBuilderPort");

	public static final String STOP_ON_USER_LOGIN = "stop-worker-on-userlogin";
	/**
	 * Defaults to true. The ignored-users, ignored-programs and min-human-uid options describe in
	 * their help texts which logins are excluded from this check.
	 */
	private final ConfigurationOption<Boolean> stopWorkerOnUserLogin = new DefaultConfigurationOption<>(STOP_ON_USER_LOGIN,
			"Specifies whether the worker should stop when another user logs in.",
			"(true|false)",
			true,
			new StringToBooleanFunction()
	);

	public static final String LOGLEVEL = "loglevel";
	/**
	 * The argument hint joins Logger.POSSIBLE_SETTINGS with '|', so a settings list of X and Y
	 * renders as (X|Y). The default FINEST is the most verbose standard java.util.logging level.
	 */
	private final ConfigurationOption<Level> logLevel = new DefaultConfigurationOption<>(LOGLEVEL,
			"Sets the log level.",
			"(" + Joiner.on("|").join(Logger.POSSIBLE_SETTINGS) + ")",
			Level.FINEST,
			new StringToLevelFunction(),
			"logLevel");

	public static final String IGNORED_USERS = "ignored-users";
	/**
	 * The raw value is split on commas and each part goes through StringNotNullFunction into an
	 * ImmutableSet, so 'user1,user2,user1' yields the two-element set {user1, user2}. The
	 * TypeLiteral keeps the generic element type that erasure would otherwise lose.
	 */
	private final ConfigurationOption<ImmutableSet<String>> ignoredUsers = new GenericTypeConfigurationOption<>(
		IGNORED_USERS,
		"A comma-separated list of users that should be ignored when checking if anyone else is currently logged in.", 
		"[user1,user2,...]",
		ImmutableSet.of("nobody", "crondata"),
		new StringToImmutableSetFunction<>(new StringNotNullFunction(), ","),
		new TypeLiteral<ImmutableSet<String>>(){});

	public static final String IGNORED_PROGRAMS = "ignored-programs";
	/**
	 * Parsed the same way as ignored-users, into a set whose default holds only ssh-agent.
	 */
	private final ConfigurationOption<ImmutableSet<String>> ignoredPrograms = new GenericTypeConfigurationOption<>(
		IGNORED_PROGRAMS,
		"A comma-separated list of programs that should be ignored when checking if anyone else is currently logged in.", 
		"[program1,program2,...]",
		ImmutableSet.of("ssh-agent"),
		new StringToImmutableSetFunction<>(new StringNotNullFunction(), ","),
		new TypeLiteral<ImmutableSet<String>>(){});

	private static final int DEFAULT_MIN_HUMAN_UID = 1000;
	public static final String MIN_HUMAN_UID = "min-human-uid";
	/**
	 * PositiveIntegerConstraint checks the parsed threshold. The default of 1000 matches the first
	 * regular-user UID common on Linux distributions.
	 */
	private final ConfigurationOption<Integer> minHumanUid = new DefaultConfigurationOption<>(
		MIN_HUMAN_UID,
		"The lowest UID that should be checked for running programs when determining whether a (human) user is currently logged in. This can be used to exclude daemons from the check, since they should only have UIDs below a certain (distribution-dependant) threshold.", 
		"<uid>",
		DEFAULT_MIN_HUMAN_UID,
		new StringToIntegerFunction(),
		new PositiveIntegerConstraint());

	public static final String NO_CLEANUP = "no-cleanup";
	private final ConfigurationOption<Boolean> noCleanup = new DefaultConfigurationOption<>(NO_CLEANUP,
			"Whether the files and directories created by the worker should be deleted when a run has been completed.",
			"(true|false)",
			false,
			new StringToBooleanFunction()
	);

	public static final String MAX_RUN_RESULT_FILES = "max-run-result-files";
	/**
	 * The help text repeats the default as 100,000, so changing the literal 100_000 also means
	 * editing the description.
	 */
	private final ConfigurationOption<Integer> maxRunResultFiles = new DefaultConfigurationOption<>(
			MAX_RUN_RESULT_FILES,
			"Maximal number of result files for a run. The value is set for all workers stared by the master." +
					"Defaults to 100,000.",
			"<max number of input files>",
			100_000,
			new StringToIntegerFunction(),
			new PositiveIntegerConstraint());

	public static final String ERROR_TRIGGER_COMMAND = "error-trigger-command";
	/**
	 * Absent by default. StringToOptionalFunction wraps the string from StringNotNullFunction in
	 * an Optional, and the TypeLiteral keeps the full Optional<String> type.
	 */
	private final ConfigurationOption<Optional<String>> errorTriggerCommand = new GenericTypeConfigurationOption<Optional<String>>(
			ERROR_TRIGGER_COMMAND,
			"Command beeing executed in case of an exception or dead lock.",
			"- | <command>",
			Optional.<String>absent(),
			new StringToOptionalFunction<>(new StringNotNullFunction()),
			new TypeLiteral<Optional<String>>(){});

	/**
	 * This field must stay below every option field. Instance initializers run in declaration
	 * order, so placed earlier it would pass null references to ImmutableSet.of, which throws
	 * NullPointerException on them. An option declared above but not listed here is missing from
	 * getAllConfigurationOptions and from the help text.
	 */
	private ImmutableSet<ConfigurationOption<?>> options = ImmutableSet.<ConfigurationOption<?>>of(
		logLevel,
		masterHostname,
		masterPort,
		stopWorkerOnUserLogin,
		ignoredUsers,
		ignoredPrograms,
		minHumanUid,
		noCleanup,
		maxRunResultFiles,
		errorTriggerCommand);


	/**
	 * Returns the hostname the worker will try to connect with.
	 *
	 * @return The master's hostname.
	 */
	public String getMasterHostName() {
		return masterHostname.getValue();
	}

	/**
	 * Returns the log level the logger should use.
	 *
	 * @return The configured log level.
	 */
	public Level getLogLevel() {
		return logLevel.getValue();
	}

	/**
	 * Returns the command that should be executed in case of an error.
	 *
	 * @return The configured error trigger command.
	 */
	public Optional<String> getErrorTriggerCommand() {
		return errorTriggerCommand.getValue();
	}

	@Override
	public ImmutableSet<ConfigurationOption<?>> getAllConfigurationOptions() {
		// Returns the same set instance on every call, built once per configuration object.
		return options;
	}

	/**
	 * Returns all configuration options of the WorkerConfiguration class.
	 *
	 * @return All configuration options in the WorkerConfiguration object.
	 */
	public static ImmutableSet<ConfigurationOption<?>> getConfigurationOptions() {
		// A new instance is created only to reach its option objects, so the returned options come
		// from a configuration that holds only defaults.
		return new WorkerConfiguration().getAllConfigurationOptions();
	}

	/**
	 * Builds the default builder for the WorkerConfiguration class.
	 *
	 * @return The builder for the WorkerConfiguration class.
	 */
	public static DefaultConfigurationBuilder<WorkerConfiguration> getDefaultConfigurationBuilder() {
		// Each call returns a new anonymous builder, and each getDefaultConfiguration call creates
		// a separate WorkerConfiguration, so builders share no option objects.
		return new DefaultConfigurationBuilder<WorkerConfiguration>() {

			@Override
			public WorkerConfiguration getDefaultConfiguration() {
				return new WorkerConfiguration();
			}
		};
	}

	/**
	 * Returns a string containing all help information about all possible options in the WorkerConfiguration class.
	 *
	 * @return The documentation for the configuration options in the WorkerConfiguration class.
	 */
	public static String getOptions() {
		// Renders help through the base class's buildOptionsString, using the set listed in
		// options.
		return buildOptionsString(getConfigurationOptions());
	}
}
