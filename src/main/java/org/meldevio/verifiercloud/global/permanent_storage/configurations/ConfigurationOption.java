package org.meldevio.verifiercloud.global.permanent_storage.configurations;

import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

/**
 * This class represents a configuration option. A configuration option is
 * identified by it's name.
 *
 * @param <T> The configuration option type.
 */
public interface ConfigurationOption<T> {

  /**
   * Returns a string representation of the option domain.
   */
  public String getPossibleOptions();

  /**
   * Returns the description of the option.
   *
   * @return The description of the configuration option.
   */
  public String getDescription();

  /**
   * Returns the configuration option name.
   *
   * @return The configuration option name
   */
  public String getName();

  /**
   * Interprets the given value and updates the option's value.
   *
   * @param value The new value
   * @throws InvalidOptionException Thrown, if the given value is invalid.
   */
  public void setValue(String value) throws InvalidOptionException;

  /**
   * Returns the default value of the configuration option. The default value of
   * a configuration option has to be set in the constructor.
   *
   * @return The default value of the configuration option.
   */
  public T getDefaultValue();

  /**
   * Returns the current value of the configuration option.
   *
   * @return The current value of the configuration option.
   */
  public T getValue();

  /**
   * Returns the value of this configuration option as string.
   */
  public String getValueAsString();

  /**
   * Adds a binding of this configuration option to the given module.
   *
   * @param module the module to new binding to
   */
  public void bind(Configuration module);
}
