package org.meldevio.verifiercloud.worker.configuration;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.inject.TypeLiteral;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.Configuration;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.GenericTypeConfigurationOption;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringNotNullFunction;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToOptionalFunction;

/**
 * Stores all the additional configuration options which are only necessary when the worker was started with the master.
 */
public class WorkerAdditionalConfiguration extends Configuration {

	public static final String WORKER_ID = "worker-id";

	/**
	 * The TypeLiteral keeps the full generic type Optional<String>, which a Class object cannot
	 * express because of erasure. The default is absent, so no ID is set unless this option is
	 * given.
	 */
	private final ConfigurationOption<Optional<String>> workerId = new GenericTypeConfigurationOption<Optional<String>>(WORKER_ID,
			"The ID to assign to the started worker. Do not use manually.",
			"workerID",
			Optional.<String>absent(),
			new StringToOptionalFunction<>(new StringNotNullFunction()),
			new TypeLiteral<Optional<String>>(){}
	);

	@Override
	public ImmutableSet<ConfigurationOption<?>> getAllConfigurationOptions() {
		return ImmutableSet.<ConfigurationOption<?>>of(workerId);
	}

	/**
	 * Returns all configuration options of the WorkerAdditionalConfiguration class.
	 *
	 * @return All configuration options in the WorkerAdditionalConfiguration object.
	 */
	public static ImmutableSet<ConfigurationOption<?>> getConfigurationOptions() {
		// The options are instance fields, so a fresh instance is built just to read them. It
		// always carries the default values.
		return new WorkerAdditionalConfiguration().getAllConfigurationOptions();
	}

	/**
	 * Builds the default builder for the WorkerAdditionalConfiguration class.
	 *
	 * @return The builder for the WorkerAdditionalConfiguration class.
	 */
	public static DefaultConfigurationBuilder<WorkerAdditionalConfiguration> getDefaultBuilder() {
		// Each call to getDefaultConfiguration returns a new instance, so callers never share
		// option state.
		return new DefaultConfigurationBuilder<WorkerAdditionalConfiguration>() {

			@Override
			public WorkerAdditionalConfiguration getDefaultConfiguration() {
				return new WorkerAdditionalConfiguration();
			}
		};
	}

	/**
	 * Returns a string containing all help information about all possible options in the WorkerAdditionalConfiguration class.
	 *
	 * @return The documentation for the configuration options in the WorkerAdditionalConfiguration class.
	 */
	public static String getOptions() {
		return buildOptionsString(getConfigurationOptions());
	}

}
