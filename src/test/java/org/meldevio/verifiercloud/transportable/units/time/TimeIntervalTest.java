/*
 * Checks TimeInterval, a non-negative duration. Its factories range from nanoseconds to days, and
 * conversions truncate. Sums overflow with ArithmeticException. Order and equality go by length
 * across units, and the tests also cover a fixed text form and parsing.
 */
package org.meldevio.verifiercloud.transportable.units.time;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import org.junit.Assert;
import org.junit.Test;

public class TimeIntervalTest {

  @Test
  public void testConversionsTruncate() {
    // 119 minutes truncates to 1 hour, 1999 ms to 1 second, and 400 days to 1 year.
    // toSecondsAsDouble keeps the fraction, and 11 ns divided by 3 is 3 ns with the remainder
    // dropped.
    Assert.assertEquals(1L, TimeInterval.minutes(119).toHours());
    Assert.assertEquals(1L, TimeInterval.milliseconds(1999).toSeconds());
    Assert.assertEquals(1.5, TimeInterval.milliseconds(1500).toSecondsAsDouble(), 1e-9);
    Assert.assertEquals(1L, TimeInterval.days(400).toYears());
    Assert.assertEquals(TimeInterval.nanoseconds(3), TimeInterval.nanoseconds(11).devide(3));
  }

  @Test
  public void testLimits() {
    // 106,751 days in nanoseconds (about 9.2233e18) still fits below Long.MAX_VALUE (about
    // 9.2234e18), but 106,752 days does not. The factory throws for the larger value, as does a
    // sum past Long.MAX_VALUE nanoseconds.
    Assert.assertEquals(106_751L, TimeInterval.days(106_751).toDays());
    try {
      TimeInterval.days(106_752);
      Assert.fail();
    } catch (ArithmeticException expected) {
    }
    try {
      TimeInterval.sum(TimeInterval.nanoseconds(Long.MAX_VALUE), TimeInterval.nanoseconds(1));
      Assert.fail();
    } catch (ArithmeticException expected) {
    }
    try {
      // A negative length raises IllegalArgumentException, while division by zero raises
      // ArithmeticException.
      TimeInterval.seconds(-1);
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      TimeInterval.seconds(1).devide(0);
      Assert.fail();
    } catch (ArithmeticException expected) {
    }
  }

  @Test
  public void testSums() {
    TimeInterval one = TimeInterval.seconds(1);
    // Summing a single interval returns that same instance. Three and four arguments add up as
    // expected.
    Assert.assertSame(one, TimeInterval.sum(one));
    Assert.assertEquals(TimeInterval.seconds(3), TimeInterval.sum(one, one, one));
    Assert.assertEquals(TimeInterval.seconds(4), TimeInterval.sum(one, one, one, one));
  }

  @Test
  public void testOrdering() {
    TimeInterval second = TimeInterval.seconds(1);
    TimeInterval thousandMillis = TimeInterval.milliseconds(1000);
    // One second and 1000 ms compare as equal and hash alike, so an interval's unit is not part of
    // its identity.
    Assert.assertEquals(0, second.compareTo(thousandMillis));
    Assert.assertEquals(second, thousandMillis);
    Assert.assertEquals(second.hashCode(), thousandMillis.hashCode());
    Assert.assertEquals(ImmutableList.of(TimeInterval.zero(), second, TimeInterval.minutes(1)),
        Ordering.natural().sortedCopy(
            ImmutableList.of(TimeInterval.minutes(1), second, TimeInterval.zero())));
    Assert.assertTrue(second.isGreaterEqual(thousandMillis));
    Assert.assertFalse(second.isGreater(thousandMillis));
  }

  @Test
  public void testToString() {
    // Minutes and seconds always show two digits, hours appear from one hour on, and days ("d")
    // and years ("a") are added in front. 90,061 s is 1 d + 3600 s + 60 s + 1 s, and 400 days is 1
    // a 35 d, so a year counts as 365 days here.
    Assert.assertEquals("00min 00s", TimeInterval.zero().toString());
    Assert.assertEquals("01h 00min 05s", TimeInterval.seconds(3605).toString());
    Assert.assertEquals("1d 01h 01min 01s", TimeInterval.seconds(90_061).toString());
    Assert.assertEquals("1a 35d 00h 00min 00s", TimeInterval.days(400).toString());
  }

  @Test
  public void testFromString() {
    // Several unit parts are added together: "1h 30min" is 90 minutes. An unknown unit raises
    // IllegalArgumentException.
    Assert.assertEquals(TimeInterval.minutes(90), TimeInterval.fromString("1h 30min"));
    try {
      TimeInterval.fromString("1 fortnight");
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
