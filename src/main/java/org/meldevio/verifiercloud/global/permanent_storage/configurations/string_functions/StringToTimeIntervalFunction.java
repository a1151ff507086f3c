/*
 * Parses durations either as a bare count of seconds or as number-unit pairs such as "1d 2h 30min"
 * or "2h30m". A tokenizer cuts the input at each change between letters and digits and drops
 * whitespace. The parser then pairs each number with the unit after it and sums the four parts.
 * Printing writes total seconds as a plain number, which the bare-number path reads back.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class StringToTimeIntervalFunction implements StringFunction<TimeInterval> {

  /**
   * Only spaces are allowed around the digits here; tabs or other whitespace go through the
   * tokenizer instead.
   */
  private static final Pattern onlyNumbers = Pattern.compile(" *([0-9]+) *");

  private final StringToLongFunction longFunc = new StringToLongFunction();

  @Override
  public TimeInterval fromString(String input) throws InvalidOptionException {

    // For example, " 90 " gives 90 seconds.
    Matcher secondMatcher = onlyNumbers.matcher(input);
    if (secondMatcher.matches()) {
      return TimeInterval.seconds(Long.parseLong(secondMatcher.group(1)));
    }

    List<String> tokens = splitIntoTokens(input);

    long days = 0;
    long hours = 0;
    long minutes = 0;
    long seconds = 0;

    Iterator<String> it = tokens.iterator();
    while (it.hasNext()) {
      String nextString = it.next();
      long value;
      try {
        // Tokens are pure letter or digit runs, so a unit in the value position, as in "h 5",
        // fails here.
        value = Long.parseLong(nextString);
      } catch (NumberFormatException e) {
        throw new InvalidOptionException("Illegal token '" + nextString + "' in String '" + input + "'.");
      }

      // For example, "2h 30" leaves 30 without a unit.
      if (!it.hasNext()) {
        throw new InvalidOptionException("Value " + nextString + " has no unit.");
      }

      String unit = it.next();
      // Unit names are compared case-sensitively, so "5H" is an unknown unit.
      switch (unit) {
        case "s":
          // Zero means unset, so "0s 5s" is accepted and gives 5 seconds.
          if (seconds != 0) {
            throw new InvalidOptionException("Seconds set twice: " + unit);
          }
          seconds = value;
          break;
        case "m":
        case "min":
          if (minutes != 0) {
            throw new InvalidOptionException("Minutes set twice: " + unit);
          }
          minutes = value;
          break;
        case "h":
        case "hour":
        case "hours":
          if (hours != 0) {
            throw new InvalidOptionException("Hours set twice: " + unit);
          }
          hours = value;
          break;
        case "d":
        case "day":
        case "days":
          if (days != 0) {
            throw new InvalidOptionException("Days set twice: " + unit);
          }
          days = value;
          break;
        default: {
          throw new InvalidOptionException("Unknown unit: " + unit);
        }
      }
    }

    // Empty or all-whitespace input yields no tokens and thus a zero-length interval.
    return TimeInterval.sum(
        TimeInterval.seconds(seconds),
        TimeInterval.minutes(minutes),
        TimeInterval.hours(hours),
        TimeInterval.days(days));
  }

  /**
   * Scans one position past the end so the final run is emitted. Whenever the character class
   * changes, a finished letter or digit run from pos to i is added, and pos moves to the start of
   * a new run. For example, "1d 12h" becomes "1", "d", "12", "h".
   */
  private List<String> splitIntoTokens(String input) throws InvalidOptionException {
    List<String> tokens = Lists.newArrayList();

    // BEGIN makes the first character always count as a change of class.
    CharType previous = CharType.BEGIN;
    int pos = 0;

    for(int i = 0; i <= input.length(); i++) {
      CharType current;

      if (i == input.length()) {
        current = CharType.END;
      } else {
        char currentChar = input.charAt(i);
        if (Character.isLetter(currentChar)) {
          current = CharType.LETTER;
        } else if (Character.isDigit(currentChar)) {
          current = CharType.DIGIT;
        } else if (Character.isWhitespace(currentChar)) {
          current = CharType.WHITESPACE;
        } else {
          throw new InvalidOptionException("Unreconized character '" + currentChar + "' when parsing " + input);
        }
      }

      if (current != previous) {
        // Whitespace runs are never emitted; they only separate tokens.
        if (previous == CharType.LETTER || previous == CharType.DIGIT) {
          tokens.add(input.substring(pos, i));
        }

        if (current == CharType.LETTER || current == CharType.DIGIT) {
          pos = i;
        }

        previous = current;
      }
    }

    return tokens;
  }

  @Override
  public String toString(TimeInterval input) {
    // For example, an interval of one hour prints as "3600".
    return longFunc.toString(input.toSeconds());
  }

  /**
   * BEGIN and END are sentinels that no character produces; they mark the scan's start and its
   * position past the last character.
   */
  private static enum CharType {
    BEGIN,
    END,
    LETTER,
    DIGIT,
    WHITESPACE,
  }
}
