/*
 * Maps a string to the SchedulingPriority constant of the same name, upper-casing the input first
 * so case is ignored. Printing uses the constant's toString.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import com.google.common.base.Joiner;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;

public class StringToSchedulingPriorityFunction implements StringFunction<SchedulingPriority> {

  @Override
  public SchedulingPriority fromString(String input) throws InvalidOptionException {
    try {
      return SchedulingPriority.valueOf(input.toUpperCase());
    } catch (IllegalArgumentException e) {
      // The error message lists every constant's toString joined with ", ", so the user sees the
      // valid choices.
      throw new InvalidOptionException(input + " is not one of "
          + Joiner.on(", ").join(SchedulingPriority.values()));
    }
  }

  @Override
  public String toString(SchedulingPriority input) {
    return input.toString();
  }
}
