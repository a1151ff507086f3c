package org.meldevio.verifiercloud.global.permanent_storage.configurations;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableSet;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.AnnotatedBindingBuilder;

import java.io.PrintWriter;

import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

/**
 * A Guice module built from configuration options. configure() lets each option add its own
 * binding to this module.
 */
public abstract class Configuration extends AbstractModule {
  protected static void writeOption(
      PrintWriter writer, ConfigurationOption<?> option) {
    // Each option is written as two comment lines and one "key = value" line. The config line
    // parser reads it back and skips the comments.
    writer.printf("# %s%n", option.getDescription());
    writer.printf("# %s = %s%n", option.getName(), option.getPossibleOptions());
    writer.printf("%s = %s%n", option.getName(), option.getValueAsString());
    writer.println();
  }

  /**
   * Builds a string representation of the given options
   *
   * @return a string representation of the given options
   */
  protected static String buildOptionsString(Iterable<ConfigurationOption<?>> options) {
    StringBuilder result = new StringBuilder();

    // Each option adds "[--name possibleOptions] ", for example "[--mode {a, b}] ".
    for (ConfigurationOption<?> option : options) {
      result.append("[");
      result.append("--");
      result.append(option.getName());
      result.append(" ");
      result.append(option.getPossibleOptions());
      result.append("] ");
    }

    return result.toString();
  }

  /**
   * Redeclared so that option classes in this package can call bind on the module they are given.
   */
  @Override
  protected <T> AnnotatedBindingBuilder<T> bind(Class<T> clazz) {
    return super.bind(clazz);
  }

  @Override
  protected <T> AnnotatedBindingBuilder<T> bind(TypeLiteral<T> typeLiteral) {
    return super.bind(typeLiteral);
  }

  @Override
  protected void configure() {
    for (ConfigurationOption<?> option : getAllConfigurationOptions()) {
      option.bind(this);
    }
  }

  /**
   * Returns all current configuration option of this configuration.
   *
   * @return all current configuration option of this configuration.
   */
  public abstract ImmutableSet<ConfigurationOption<?>> getAllConfigurationOptions();

  /**
   * Writes this configuration into the writer.
   *
   * @param writer the writer to write to
   */
  public void write(PrintWriter writer) {
    for (ConfigurationOption<?> option : getAllConfigurationOptions()) {
      writeOption(writer, option);
    }
  }

  /**
   * Sets a configuration option value.
   *
   * @param option The configuration option.
   * @param value The configuration options's value.
   * @throws InvalidOptionException
   *     Thrown if the given value is invalid.
   */
  public void set(ConfigurationOption<?> option, String value) throws InvalidOptionException {
    checkNotNull(option);
    checkNotNull(value);

    // Only options of this configuration may be set. Membership is decided by name, through the
    // options' equals.
    checkArgument(getAllConfigurationOptions().contains(option));

    option.setValue(value);
  }
}
