/*
 * Parses memory amounts such as "512", "2M", "1.5 GB" or "3 kilobytes" into a MemoryUnit, and
 * prints one back through MemoryUnit.toString. A fraction of up to three decimal places is scaled
 * to thousandths and added to the integer part times 1000, in the next smaller unit. No floating
 * point is used.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import static java.util.regex.Pattern.CASE_INSENSITIVE;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class StringToMemoryUnitFunction implements StringFunction<MemoryUnit> {

  /**
   * Group 1 holds the integer digits and group 2 holds the dot with its fraction. Group 3 holds
   * the prefix letter. The lookbehinds allow "ilo", "ega" or "iga" only after the matching letter,
   * and "b", "byte" or "bytes" may follow, so "2 megabytes", "2M" and "2.5gb" all match.
   */
  private static final Pattern MEMORY_UNIT_PATTERN =
      Pattern.compile(
          "^"
              + "(\\d+)" //digits, before the dot
              + "(|\\.\\d+)" //digits, after the dot (optional)
              + " ?"
              + "([kmg]?)" //We are ignoring the case
              + "((?<=k)ilo|(?<=m)ega|(?<=g)iga)?"
              + "(b(ytes?)?)?"
              + "$",
          CASE_INSENSITIVE);

  @Override
  public MemoryUnit fromString(String input) throws InvalidOptionException {
    Matcher matcher = MEMORY_UNIT_PATTERN.matcher(input);
    if (matcher.matches()) {
      long value = Long.parseLong(matcher.group(1));

      int decimalPart = 0;
      // Group 2 has an empty alternative, so it is an empty string rather than null when there is
      // no fraction.
      if (!matcher.group(2).isEmpty()) {
        String decimalPlaces = matcher.group(2).substring(1); //Drop dot

        if (decimalPlaces.length() > 3) {
          throw new InvalidOptionException("Too many decimal places: " + input);
        }

        // Leading zeros are handled by parseInt before scaling: ".5" gives 5*100 = 500, ".05"
        // gives 5*10 = 50, and ".125" stays 125 thousandths.
        decimalPart = Integer.parseInt(decimalPlaces);
        // Scale the fraction to thousandths
        switch (decimalPlaces.length()) {
          case 1: decimalPart *= 100; break;
          case 2: decimalPart *= 10; break;
        }
      }

      String factorPrefix = matcher.group(3).toUpperCase();
      switch (factorPrefix) {
        case "":
        case "B":
          // Only a nonzero fraction is rejected here, so "1.000" parses to 1 byte. Likewise "1.0K"
          // takes the whole-kilobyte branch.
          if (decimalPart != 0) {
            throw new InvalidOptionException("You can't specify fractions of a byte: " + input);
          }
          return MemoryUnit.bytes(value);
        case "K":
          if (decimalPart != 0) {
            // For example, "1.5K" gives 1*1000 + 500 = 1500 bytes.
            return MemoryUnit.bytes(value * 1000L + decimalPart);
          } else {
            return MemoryUnit.kilobyte(value);
          }
        case "M":
          if (decimalPart != 0) {
            // For example, "2.25M" gives 2*1000 + 250 = 2250 kilobytes.
            return MemoryUnit.kilobyte(value * 1000L + decimalPart);
          } else {
            return MemoryUnit.megabyte(value);
          }
        case "G":
          if (decimalPart != 0) {
            return MemoryUnit.megabyte(value * 1000L + decimalPart);
          } else {
            return MemoryUnit.gigabyte(value);
          }
        default:
            throw new InvalidOptionException("Invalid memory amount: " + input);
      }
    } else {
      throw new InvalidOptionException("Invalid memory amount: " + input);
    }
  }

  @Override
  public String toString(MemoryUnit input) {
    return input.toString();
  }
}
