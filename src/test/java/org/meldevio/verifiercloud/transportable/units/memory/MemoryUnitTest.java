/*
 * Checks MemoryUnit, a non-negative byte amount. It has decimal factories (kB, MB, GB) and binary
 * factories (KiB), and it converts to both kinds of unit with truncation. It also has sums and
 * differences that work beyond the int range, min/max and comparison helpers, three text forms,
 * and parsing.
 */
package org.meldevio.verifiercloud.transportable.units.memory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import org.junit.Assert;
import org.junit.Test;

public class MemoryUnitTest {

  @Test
  public void testConversionsTruncateAndMixPrefixes() {
    // Decimal prefixes step by 1000 and binary ones by 1024: 3 MB is 3,000,000 B and 2 KiB is 2048
    // B. Truncation turns 1,999,999 B into 1 MB and 2,097,151 B into 1 MiB.
    Assert.assertEquals(3_000_000L, MemoryUnit.megabyte(3).toByte());
    Assert.assertEquals(2048L, MemoryUnit.kibibyte(2).toByte());
    Assert.assertEquals(1L, MemoryUnit.bytes(1_999_999).toMegabyte());
    Assert.assertEquals(1L, MemoryUnit.bytes(2 * 1024 * 1024 - 1).toMibibyte());
    Assert.assertEquals(5L, MemoryUnit.gigabyte(5).toGigabyte());
  }

  @Test
  public void testValuesBeyondIntegerRangeCompareWithSmallOnes() {
    // The sum is 2,147,483,648 bytes, one past Integer.MAX_VALUE, and must not wrap. It must also
    // equal, and hash like, bytes() given the same long.
    MemoryUnit big = MemoryUnit.sum(MemoryUnit.bytes(Integer.MAX_VALUE), MemoryUnit.bytes(1));
    Assert.assertEquals(Integer.MAX_VALUE + 1L, big.toByte());
    Assert.assertEquals(MemoryUnit.bytes(Integer.MAX_VALUE + 1L), big);
    Assert.assertEquals(MemoryUnit.bytes(Integer.MAX_VALUE + 1L).hashCode(), big.hashCode());
    Assert.assertTrue(big.isGreaterThan(MemoryUnit.bytes(Integer.MAX_VALUE)));
    // The list overload of sum adds all elements: 3 + 4 = 7 bytes.
    Assert.assertEquals(MemoryUnit.bytes(7), MemoryUnit.sum(
        ImmutableList.of(MemoryUnit.bytes(3), MemoryUnit.bytes(4))));
  }

  @Test
  public void testOrderingAndMinMax() {
    MemoryUnit small = MemoryUnit.kilobyte(1);
    // 1 kB is 1000 B, which is smaller than 1 KiB at 1024 B.
    MemoryUnit large = MemoryUnit.kibibyte(1);
    Assert.assertEquals(ImmutableList.of(MemoryUnit.zero(), small, large),
        Ordering.natural().sortedCopy(ImmutableList.of(large, MemoryUnit.zero(), small)));
    // min and max return one of their arguments, not a new value. On a tie, such as 1 kB against
    // 1000 B, both return the first argument.
    Assert.assertSame(small, MemoryUnit.min(small, large));
    Assert.assertSame(large, MemoryUnit.max(small, large));
    MemoryUnit sameAsSmall = MemoryUnit.bytes(1000);
    Assert.assertSame(small, MemoryUnit.min(small, sameAsSmall));
    Assert.assertSame(small, MemoryUnit.max(small, sameAsSmall));
    Assert.assertTrue(small.isGreaterEqualThan(sameAsSmall));
    Assert.assertFalse(small.isGreaterThan(sameAsSmall));
  }

  @Test
  public void testNegativeValuesAreRejected() {
    try {
      MemoryUnit.bytes(-1);
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      // 1000 − 1024 would go negative, which raises ArithmeticException. A negative factory input
      // raises IllegalArgumentException instead.
      MemoryUnit.kilobyte(1).minus(MemoryUnit.kibibyte(1));
      Assert.fail();
    } catch (ArithmeticException expected) {
    }
    // 1024 − 1000 leaves 24 bytes.
    Assert.assertEquals(MemoryUnit.bytes(24), MemoryUnit.kibibyte(1).minus(MemoryUnit.kilobyte(1)));
    Assert.assertTrue(MemoryUnit.kilobyte(1).minus(MemoryUnit.bytes(1000)).isZero());
  }

  @Test
  public void testToString() {
    Assert.assertEquals("999 B", MemoryUnit.bytes(999).toString());
    // 1,500,000 B prints as 1.5 MB, and 25,900,000 B is truncated to 25 MB. In base 2, 1536 KiB is
    // 1.5 MiB. toStringBothUnits adds the byte count in parentheses only when a larger unit was
    // chosen.
    Assert.assertEquals("1.5 MB", MemoryUnit.bytes(1_500_000).toString());
    Assert.assertEquals("25 MB", MemoryUnit.bytes(25_900_000).toString());
    Assert.assertEquals("1.5 MiB", MemoryUnit.kibibyte(1536).toStringBase2());
    Assert.assertEquals("12 GiB", MemoryUnit.kibibyte(12L * 1024 * 1024).toStringBase2());
    Assert.assertEquals("999 B", MemoryUnit.bytes(999).toStringBothUnits());
    Assert.assertEquals("1.0 kB (1000 B)", MemoryUnit.bytes(1000).toStringBothUnits());
  }

  @Test
  public void testFromString() {
    // The unit may follow the number without a space. An unknown unit raises
    // IllegalArgumentException.
    Assert.assertEquals(MemoryUnit.megabyte(64), MemoryUnit.fromString("64MB"));
    try {
      MemoryUnit.fromString("64 apples");
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
