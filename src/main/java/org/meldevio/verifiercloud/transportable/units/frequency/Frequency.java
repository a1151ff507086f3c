/*
 * Holds a frequency as a whole number of hertz and converts it to and from kHz, MHz and GHz using
 * a decimal factor of 1000. Factories scale their input up to hertz, and the to-methods divide
 * down with truncation. Ordering, equality and hashing use only the hertz count. toString picks
 * the largest unit the value reaches and shows one decimal place when the value is below ten of
 * that unit.
 */
package org.meldevio.verifiercloud.transportable.units.frequency;

import java.io.Serializable;
import java.util.Locale;

import javax.annotation.concurrent.Immutable;

/**
 * Represents a time frequency
 */
@Immutable
public class Frequency implements Comparable<Frequency>, Serializable {

  private static final int FACTOR = 1000;
  private static final long serialVersionUID = 753985835437466482L;

  public static Frequency inHz(long frequency) {
    return new Frequency(frequency);
  }

  public static Frequency inKHz(long frequency) {
    return new Frequency(frequency * FACTOR);
  }

  /**
   * The double product is cast to long, which drops any fraction of a hertz, so inMHz(1.5) holds
   * 1500000 Hz.
   */
  public static Frequency inMHz(double frequency) {
    return new Frequency((long) (frequency * FACTOR * FACTOR));
  }

  public static Frequency inGHz(double frequency) {
    return new Frequency((long) (frequency * FACTOR * FACTOR * FACTOR));
  }

  public long toHz() {
    return frequency;
  }

  public long toKHz() {
    return toHz() / FACTOR;
  }

  public long toMHz() {
    return toKHz() / FACTOR;
  }

  public long toGHz() {
    return toMHz() / FACTOR;
  }

  private final long frequency;

  private Frequency(long frequency) {
    this.frequency = frequency;
  }

  @Override
  public int compareTo(Frequency other) {
    return Long.compare(this.frequency, other.frequency);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof Frequency) {
      Frequency other = (Frequency) obj;
      return this.frequency == other.frequency;
    }

    return false;
  }

  @Override
  public int hashCode() {
    return Long.valueOf(frequency).hashCode();
  }

  @Override
  public String toString() {
    long full;
    float floating;
    String unit;

    // The thresholds pick the unit, and the fraction comes from the next smaller truncated unit:
    // 2500000000 Hz gives toGHz 2 and 2500/1000f, printed as "2.5 GHz", while 12000000000 Hz
    // prints "12 GHz".
    if (frequency >= 1000000000L) {
      full = toGHz();
      floating = toMHz() / 1000f;
      unit = "GHz";
    } else if (frequency >= 1000000L) {
      full = toMHz();
      floating = toKHz() / 1000f;
      unit = "MHz";
    } else if (frequency >= 1000L) {
      full = toKHz();
      floating = toHz() / 1000f;
      unit = "kHz";
    } else {
      return toHz() + " Hz";
    }

    if (full >= 10) {
      return full + " " + unit;
    }

    return String.format(Locale.ROOT, "%.1f %s", floating, unit);
  }
}
