/*
 * Stores a non-negative duration as a nanosecond count. The unit factories multiply their input
 * into nanoseconds with Guava's checked arithmetic, so overflow raises an ArithmeticException. The
 * private constructor rejects negative counts with an IllegalArgumentException. Conversions divide
 * step by step from nanoseconds, truncating at each unit, and sums add with the same overflow
 * check. fromString delegates to StringToTimeIntervalFunction and wraps its InvalidOptionException
 * in an IllegalArgumentException.
 */
package org.meldevio.verifiercloud.transportable.units.time;

import com.google.common.base.Preconditions;
import com.google.common.math.LongMath;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToTimeIntervalFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

/**
 * Represents a time interval.
 */
@Immutable
public class TimeInterval implements Serializable, Comparable<TimeInterval> {

  private static final long serialVersionUID = 6229388135672529235L;

  private final long timeInNanoSeconds;

  private TimeInterval(long timeInNanoSeconds) {
    Preconditions.checkArgument(timeInNanoSeconds >= 0, "No negative time interval is allowed.");
    this.timeInNanoSeconds = timeInNanoSeconds;
  }

  public static TimeInterval zero() {
    return new TimeInterval(0);
  }

  public static TimeInterval nanoseconds(long time) {
    return new TimeInterval(time);
  }

  public static TimeInterval microseconds(long time) {
    return nanoseconds(LongMath.checkedMultiply(time, 1_000));
  }

  public static TimeInterval milliseconds(long time) {
    return nanoseconds(LongMath.checkedMultiply(time, 1_000_000));
  }

  public static TimeInterval seconds(long time) {
    // seconds(2) yields 2000000000 ns; a negative input survives the multiplication and is then
    // rejected by the constructor.
    return nanoseconds(LongMath.checkedMultiply(time, 1_000_000_000));
  }

  public static TimeInterval minutes(long time) {
    return nanoseconds(LongMath.checkedMultiply(time, 60_000_000_000L));
  }

  public static TimeInterval hours(long time) {
    return nanoseconds(LongMath.checkedMultiply(time, 3_600_000_000_000L));
  }

  public static TimeInterval days(long time) {
    return nanoseconds(LongMath.checkedMultiply(time, 86_400_000_000_000L));
  }

  public static TimeInterval fromString(String input) {
    try {
      return new StringToTimeIntervalFunction().fromString(input);
    } catch (InvalidOptionException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public long toNanoseconds() {
    return this.timeInNanoSeconds;
  }

  public long toMicroseconds() {
    return this.toNanoseconds() / 1_000;
  }

  public long toMilliseconds() {
    return this.toMicroseconds() / 1_000;
  }

  public long toSeconds() {
    return this.toMilliseconds() / 1_000;
  }

  /**
   * Unlike toSeconds, this keeps the fraction: 1500000000 ns give 1.5 here but 1 from toSeconds.
   */
  public double toSecondsAsDouble() {
    return this.timeInNanoSeconds / 1_000_000_000.0;
  }

  public long toMinutes() {
    return this.toSeconds() / 60;
  }

  public long toHours() {
    return this.toMinutes() / 60;
  }

  public long toDays() {
    return this.toHours() / 24;
  }

  /**
   * A year is counted as 365 days here and in toString.
   */
  public long toYears() {
    return this.toDays() / 365;
  }

  public boolean isGreaterEqual(TimeInterval other) {
    return this.timeInNanoSeconds >= other.timeInNanoSeconds;
  }

  public boolean isGreater(TimeInterval other) {
    return this.timeInNanoSeconds > other.timeInNanoSeconds;
  }

  @Override
  public String toString() {
    // Each field subtracts the larger fields from the total in its own unit, leaving the
    // remainder: 90061 s give years 0, days 1, hours 25-24=1, minutes 1501-1440-60=1 and seconds
    // 1, printed as "1d 01h 01min 01s".
    long years = toYears();
    long days = toDays() - (years * 365);
    long hours = toHours() - (years * 365 * 24) - (days * 24);
    long minutes =
        toMinutes() - (years * 365 * 24 * 60) - (days * 24 * 60) - (hours * 60);
    long seconds = toSeconds() - (years * 365 * 24 * 60 * 60) - (days * 24 * 60 * 60)
        - (hours * 60 * 60) - (minutes * 60);

    StringBuilder result = new StringBuilder();
    if (years > 0) {
      result.append(years).append("a ");
    }

    // A larger non-zero field forces the smaller fields to print even when they are zero, so
    // exactly one day prints "1d 00h 00min 00s", while 75 s prints only "01min 15s".
    if (years > 0 || days > 0) {
      result.append(days).append("d ");
    }

    if (years > 0 || days > 0 || hours > 0) {
      result.append(String.format("%02dh ", hours));
    }

    result.append(String.format("%02dmin %02ds", minutes, seconds));

    return result.toString();
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof TimeInterval)) {
      return false;
    }

    TimeInterval that = (TimeInterval) other;
    return this.timeInNanoSeconds == that.timeInNanoSeconds;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(timeInNanoSeconds);
  }

  public static TimeInterval sum(TimeInterval first, TimeInterval second) {
    return nanoseconds(LongMath.checkedAdd(first.timeInNanoSeconds, second.timeInNanoSeconds));
  }

  public static TimeInterval sum(TimeInterval first, TimeInterval second, TimeInterval third) {
    return nanoseconds(LongMath.checkedAdd(
        LongMath.checkedAdd(first.timeInNanoSeconds, second.timeInNanoSeconds),
        third.timeInNanoSeconds));
  }

  /**
   * A null first raises a NullPointerException; with no further intervals, first itself is
   * returned without creating a new object.
   */
  public static TimeInterval sum(TimeInterval first, TimeInterval... intervals) {
    Preconditions.checkNotNull(first);
    if (intervals.length == 0) {
      return first;
    }

    long time = first.timeInNanoSeconds;
    for (TimeInterval interval : intervals) {
      time = LongMath.checkedAdd(time, interval.timeInNanoSeconds);
    }
    return nanoseconds(time);
  }

  @Override
  public int compareTo(TimeInterval o) {
    // Orders ascending by nanosecond count, consistent with equals.
    if (this.timeInNanoSeconds == o.timeInNanoSeconds) {
      return 0;
    } else if (this.timeInNanoSeconds < o.timeInNanoSeconds) {
      return -1;
    }

    return 1;
  }

  /**
   * Integer division truncates, so 10 ns divided by 3 gives 3 ns. A divisor of 0 throws an
   * ArithmeticException, and a negative divisor on a non-zero interval gives a negative count that
   * the constructor rejects.
   */
  public TimeInterval devide(int divisor) {
    return nanoseconds(this.timeInNanoSeconds / divisor);
  }

}
