package org.meldevio.verifiercloud.global.permanent_storage.configurations;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.UncheckedExecutionException;

import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

/**
 * This class represents a configuration option. A configuration option is
 * identified by it's name.
 *
 * @param <T> The configuration option type.
 */
public abstract class AbstractConfigurationOption<T> implements
    ConfigurationOption<T> {

  /**
   * Prefix of the system property that overrides an option's default. For example,
   * -Dvcloud.default.timeout=5 overrides an option named timeout.
   */
  public static final String PROPERTY_PREFIX = "vcloud.default.";

  private final String possibleOptions;
  private final String description;
  private final String name;
  private final T defaultValue;
  private final StringFunction<T> parsingFunction;
  private final Predicate<? super T> constraint;
  private T value;
  private final String annotation;

  /**
   * Constructs a configuration option.
   *
   * @param name The configuration option name.
   * @param description The description of this configuration option. Is used in
   *                    {@link Configuration#write(java.io.PrintWriter)}.
   * @param possibleOptions All possible options; this string is passed to +--help+;
   *                        e.g. "{"J", "N", "V"}"
   * @param defaultValue The default value of the option. May be allowed to be
   *  <code>null</code> depending on the parser.
   * @param parsingFunktion The function used to convert a string to a value of
   * type T. Also used to convert a value of type T to a string.
   * @param constraint A (non-{@code null}) predicate differentiating between valid and invalid
   *                   values. {@link #setValue(String)} uses this
   *                   predicate to check values. Use
   *                   {@link com.google.common.base.Predicates#alwaysTrue()} for
   *                   no extra constraints.
   * @param annotation The Guice annotation. Must be unique! Is used for bindings.
   */
  public AbstractConfigurationOption(String name, String description,
      String possibleOptions, T defaultValue, StringFunction<T> parsingFunktion,
      Predicate<? super T> constraint, String annotation) {
    this.name = checkNotNull(name);
    this.annotation = checkNotNull(annotation);
    this.description = checkNotNull(description);
    this.possibleOptions = checkNotNull(possibleOptions);

    this.parsingFunction = checkNotNull(parsingFunktion);
    this.constraint = constraint;

    // try to find a default option in system property (e.g. "-Dvcloud.default.[optionName]=[value]")
    String propertyName = PROPERTY_PREFIX + name;
    // The property is read once, here at construction, and replaces the default given to the
    // constructor.
    String propertyValue = System.getProperty(propertyName);
    if (propertyValue != null) {
      try {
        this.defaultValue = parsingFunktion.fromString(propertyValue);
      } catch (InvalidOptionException e) {
        System.err.println(String.format("Invalid property %s=%s: %s", propertyName, propertyValue, e.getMessage()));
        // An unparsable property aborts construction with an unchecked exception, after the
        // problem is printed to stderr.
        throw new UncheckedExecutionException(e);
      }
    } else {
      this.defaultValue = defaultValue;
    }

    // The current value starts as the default, which may have been overridden above.
    value = this.defaultValue;
  }

  protected String getAnnotation() {
    return annotation;
  }

  /**
   * Interprets the given value and updates the option's value.
   *
   * @param value The new value
   * @throws InvalidOptionException Thrown, if the given value is invalid.
   */
  @Override
  public void setValue(String value) throws InvalidOptionException {
    this.value = parsingFunction.fromString(value);

    if (!constraint.apply(this.value)) {
      throw new InvalidOptionException(
              "Constraint violation of the configuration option "
                      + this.name + ".");
    }
  }

  /**
   * All possible options; this string is passed to +--help+"
   *
   * @return The list of valid options
   */
  @Override
  public String getPossibleOptions() {
    return possibleOptions;
  }

  /**
   * Returns the description of the option.
   *
   * @return The description of the configuration option.
   */
  @Override
  public String getDescription() {
    return description;
  }

  /**
   * Returns the configuration option name.
   *
   * @return The configuration option name
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Returns the default value of the configuration option. The default value of
   * a configuration option has to be set in the constructor.
   *
   * @return The default value of the configuration option.
   */
  @Override
  public T getDefaultValue() {
    return defaultValue;
  }

  /**
   * Returns the current value of the configuration option.
   *
   * @return The current value of the configuration option.
   */
  @Override
  public T getValue() {
    return value;
  }

  @Override
  public String getValueAsString() {
    // Uses the same function as parsing, so the string can be passed back to setValue.
    // ConfigurationTestBase checks that round trip.
    return parsingFunction.toString(value);
  }

  /**
   * Returns a hash code value for the configuration option which is defined by
   * the hash code of its name.
   *
   * @return A hash code for this configuration option.
   */
  @Override
  public int hashCode() {
    // Hash and equality both use only the name. Two options with the same name therefore match in
    // sets and maps, whatever their values or classes.
    return name.hashCode();
  }

  /**
   * Compares two configuration option. A configuration is defined as equal if
   * their names are identical.
   *
   * @return True if the configuration options are considered as equal.
   */
  @Override
  public boolean equals(Object obj) {
    // Accepts any ConfigurationOption implementation, not only subclasses of this class.
    if (!(obj instanceof ConfigurationOption<?>)) {
      return false;
    }

    ConfigurationOption<?> other = (ConfigurationOption<?>) obj;
    return this.getName().equals(other.getName());
  }

  @Override
  public String toString() {
    return this.getName();
  }
}
