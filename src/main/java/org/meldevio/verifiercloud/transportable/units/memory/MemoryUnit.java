/*
 * Models a non-negative byte count behind an abstract class whose two private subclasses store it
 * as an int or a long. bytes() chooses the int form up to Integer.MAX_VALUE and the long form
 * above that. Every other factory funnels into bytes(), and every conversion, comparison, equality
 * test and string form works only through toByte(), so the two storage forms behave the same.
 * Decimal units use 1000 and binary units use 1024, with each conversion truncating. fromString
 * hands parsing to StringToMemoryUnitFunction and turns its InvalidOptionException into an
 * IllegalArgumentException.
 */
package org.meldevio.verifiercloud.transportable.units.memory;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Locale;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions.StringToMemoryUnitFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

/**
 * Represents an amount of memory.
 */
@Immutable
public abstract class MemoryUnit implements Comparable<MemoryUnit>, Serializable {

  /**
   * Storage for counts that fit in an int; the constructor rejects negatives with an
   * IllegalArgumentException.
   */
  private static class IntegerMemoryUnit extends MemoryUnit {

    private static final long serialVersionUID = 5100413130312670503L;
    private final int memoryInByte;

    IntegerMemoryUnit(int memoryInByte) {
      Preconditions.checkArgument(memoryInByte >= 0, "MemoryUnit with negative value %s not allowed.",
          memoryInByte);
      this.memoryInByte = memoryInByte;
    }

    @Override
    public long toByte() {
      return memoryInByte;
    }

  }

  /**
   * Storage for counts above Integer.MAX_VALUE, as chosen by bytes(); negatives are likewise
   * rejected.
   */
  private static class LongMemoryUnit extends MemoryUnit {

    private static final long serialVersionUID = 3520921097990413917L;
    private final long memoryInByte;

    LongMemoryUnit(long memoryInByte) {
      Preconditions.checkArgument(memoryInByte >= 0, "MemoryUnit with negative value %s not allowed.",
          memoryInByte);
      this.memoryInByte = memoryInByte;
    }

    @Override
    public long toByte() {
      return memoryInByte;
    }

  }


  private static final long serialVersionUID = 3L;

  public static final int MULTIPLICATION_FACTOR = 1000;
  public static final int MULTIPLICATION_FACTOR_BASE2 = 1024;

  public static MemoryUnit zero() {
    return new IntegerMemoryUnit(0);
  }

  public static MemoryUnit bytes(long bytecount) {
    Preconditions.checkArgument(bytecount >= 0, "MemoryUnit with negative value %s not allowed.", bytecount);
    // The check above runs first, so the cast loses nothing: 5 bytes becomes an IntegerMemoryUnit
    // and 3000000000 bytes becomes a LongMemoryUnit.
    if (bytecount <= Integer.MAX_VALUE) {
      return new IntegerMemoryUnit((int) bytecount);
    }
    return new LongMemoryUnit(bytecount);
  }

  /**
   * Creates a new {@link MemoryUnit} with the given ammount of <em>kibibyte</em> (binary prefix).
   * 
   * <p>
   * It is important to note that this method assumes the given value is in <em>kibibyte</em> and
   * not in <em>kilobyte</em>.
   * 
   * @param kilobyte the amount of kibibyte (not kilobyte!)
   */
  public static MemoryUnit kibibyte(long kilobyte) {
    return bytes(kilobyte * MULTIPLICATION_FACTOR_BASE2);
  }

  /**
   * Creates a new {@link MemoryUnit} with the given ammount of <em>kilobyte</em> (decimal prefix).
   * 
   * <p>
   * It is important to note that this method assumes the given value is in <em>kilobyte</em> and
   * not in <em>kibibyte</em>.
   * 
   * @param kilobyte the amount of kilobyte (not kibibyte!)
   */
  public static MemoryUnit kilobyte(long kilobyte) {
    return bytes(kilobyte * MULTIPLICATION_FACTOR);
  }

  public static MemoryUnit megabyte(long megabyte) {
    // Decimal chain: megabyte(2) becomes kilobyte(2000) and then bytes(2000000).
    return kilobyte(megabyte * MULTIPLICATION_FACTOR);
  }

  public static MemoryUnit gigabyte(long gigabyte) {
    return megabyte(gigabyte * MULTIPLICATION_FACTOR);
  }

  public static MemoryUnit fromString(String input) {
    try {
      return new StringToMemoryUnitFunction().fromString(input);
    } catch (InvalidOptionException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public MemoryUnit() {}

  public abstract long toByte();

  /**
   * Each conversion divides the truncated result of the next smaller unit, so 1999999 bytes give
   * 1999 kB and 1 MB; the binary conversions do the same with 1024.
   */
  public long toKilobyte() {
    return this.toByte() / MULTIPLICATION_FACTOR;
  }

  public long toMegabyte() {
    return this.toKilobyte() / MULTIPLICATION_FACTOR;
  }

  public long toGigabyte() {
    return this.toMegabyte() / MULTIPLICATION_FACTOR;
  }

  public long toKibibyte() {
    return this.toByte() / MULTIPLICATION_FACTOR_BASE2;
  }

  public long toMibibyte() {
    return this.toKibibyte() / MULTIPLICATION_FACTOR_BASE2;
  }

  public long toGibibyte() {
    return this.toMibibyte() / MULTIPLICATION_FACTOR_BASE2;
  }

  public static MemoryUnit sum(MemoryUnit m1, MemoryUnit m2) {
    return bytes(m1.toByte() + m2.toByte());
  }

  public static MemoryUnit sum(MemoryUnit m1, MemoryUnit m2, MemoryUnit m3) {
    return bytes(m1.toByte() + m2.toByte() + m3.toByte());
  }

  /**
   * An empty iterable gives a zero-byte unit.
   */
  public static MemoryUnit sum(Iterable<MemoryUnit> memoryInstances) {
    long sumOfBytes = 0;
    for (MemoryUnit mem : memoryInstances) {
      sumOfBytes += mem.toByte();
    }
    return MemoryUnit.bytes(sumOfBytes);
  }

  public boolean isGreaterEqualThan(MemoryUnit other) {
    return this.toByte() >= other.toByte();
  }

  public boolean isGreaterThan(MemoryUnit other) {
    return this.toByte() > other.toByte();
  }

  public boolean isZero() {
    return this.toByte() == 0;
  }

  /**
   * This function computes the difference between this and other. If the result is a negative
   * number, an {@link ArithmeticException} is thrown.
   */
  public MemoryUnit minus(MemoryUnit memoryUnit) throws ArithmeticException {
    // The difference is checked before bytes() is called, so a negative result raises an
    // ArithmeticException naming both operands in base-10 form, not the IllegalArgumentException
    // that bytes() would throw.
    long result = this.toByte() - memoryUnit.toByte();

    if (result < 0) {
      throw new ArithmeticException(this + " - " + memoryUnit);
    }

    return bytes(result);
  }

  /**
   * When both byte counts are equal, min and max both return m1.
   */
  public static MemoryUnit min(MemoryUnit m1, MemoryUnit m2) {
    return (m1.toByte() > m2.toByte()) ? m2 : m1;
  }

  public static MemoryUnit max(MemoryUnit m1, MemoryUnit m2) {
    return (m1.toByte() < m2.toByte()) ? m2 : m1;
  }

  public String toStringBase10() {
    long full;
    float floating;
    String unit;

    // Picks the largest decimal unit with a non-zero count and takes one decimal from the next
    // smaller unit: 1500000 bytes give full 1 and 1500/1000f, printed as "1.5 MB", while 25000000
    // bytes give "25 MB" and 999 bytes give "999 B".
    if (this.toGigabyte() > 0) {
      full = this.toGigabyte();
      floating = this.toMegabyte() / 1000f;
      unit = "GB";
    } else if (this.toMegabyte() > 0) {
      full = this.toMegabyte();
      floating = this.toKilobyte() / 1000f;
      unit = "MB";
    } else if (this.toKilobyte() > 0) {
      full = this.toKilobyte();
      floating = this.toByte() / 1000f;
      unit = "kB";
    } else {
      return toByte() + " B";
    }

    if (full >= 10) {
      return full + " " + unit;
    }

    return String.format(Locale.ROOT, "%.1f %s", floating, unit);
  }

  public String toStringBase2() {
    long full;
    float floating;
    String unit;

    // Same scheme with 1024: 1536 bytes give 1 KiB and 1536/1024f, printed as "1.5 KiB"; anything
    // under 1024 bytes prints in plain bytes.
    if (this.toGibibyte() > 0) {
      full = this.toGibibyte();
      floating = this.toMibibyte() / 1024f;
      unit = "GiB";
    } else if (this.toMibibyte() > 0) {
      full = this.toMibibyte();
      floating = this.toKibibyte() / 1024f;
      unit = "MiB";
    } else if (this.toKibibyte() > 0) {
      full = this.toKibibyte();
      floating = this.toByte() / 1024f;
      unit = "KiB";
    } else {
      return toByte() + " B";
    }

    if (full >= 10) {
      return full + " " + unit;
    }

    return String.format(Locale.ROOT, "%.1f %s", floating, unit);
  }

  @Override
  public String toString() {
    return toStringBase10();
  }

  public String toStringBothUnits() {
    // Below 1000 bytes both forms would read in plain bytes, so only one is shown; 1000 bytes
    // yield "1.0 kB (1000 B)".
    if (toByte() < 1000) {
      return toStringBase10();
    } else {
      return toStringBase10() + " (" + toStringBase2() + ")";
    }
  }

  @Override
  public int hashCode() {
    // Folds the long byte count the same way Long.hashCode does, so units that are equal by bytes
    // hash alike whichever subclass holds them.
    return (int) (this.toByte() ^ (this.toByte() >>> 32));
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MemoryUnit)) {
      return false;
    }
    MemoryUnit that = (MemoryUnit) other;
    return this.toByte() == that.toByte();
  }

  @Override
  public int compareTo(MemoryUnit other) {
    return Long.compare(this.toByte(), other.toByte());
  }

}
