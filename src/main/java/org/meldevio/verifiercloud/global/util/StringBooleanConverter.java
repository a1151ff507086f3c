/*
 * Parses option text into booleans using fixed word sets and ignoring case. stringToBoolean
 * accepts only the enabled and disabled words. stringToOptionalBoolean also accepts an empty
 * string or default, and returns absent for them. Any other text raises InvalidOptionException.
 */
package org.meldevio.verifiercloud.global.util;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringBooleanConverter {

  private static final ImmutableSet<String> ENABLED =
      ImmutableSet.of("true", "on", "enabled", "yes");
  private static final ImmutableSet<String> DISABLED =
      ImmutableSet.of("false", "off", "disabled", "no");
  /**
   * Only stringToOptionalBoolean checks these words; for stringToBoolean an empty string is an
   * error.
   */
  private static final ImmutableSet<String> DEFAULTS =
      ImmutableSet.of("", "default");

  public static boolean stringToBoolean(String pString)
      throws InvalidOptionException {

    // The input is lowercased before the lookup, so YES and On are accepted, but surrounding
    // spaces are not trimmed; a null argument throws NullPointerException.
    if (ENABLED.contains(pString.toLowerCase())) {
      return true;
    } else if (DISABLED.contains(pString.toLowerCase())) {
      return false;
    } else {
      throw new InvalidOptionException("'"+ pString + "' is not a boolean value.");
    }
  }

  public static Optional<Boolean> stringToOptionalBoolean(String pString)
      throws InvalidOptionException {

    if (ENABLED.contains(pString.toLowerCase())) {
      return Optional.of(true);
    } else if (DISABLED.contains(pString.toLowerCase())) {
      return Optional.of(false);
    } else if (DEFAULTS.contains(pString.toLowerCase())) {
      // Example: Default and the empty string both give absent, while maybe throws.
      return Optional.absent();
    } else {
      throw new InvalidOptionException("'"+ pString + "' is neither a boolean value nor 'default'.");
    }
  }

}
