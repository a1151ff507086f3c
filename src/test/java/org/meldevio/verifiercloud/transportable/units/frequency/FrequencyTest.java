/*
 * Checks Frequency. Its factories take Hz, kHz, MHz or GHz, and the GHz and MHz factories also
 * take fractions. Conversion to a coarser unit truncates. Equality and order go by the amount
 * itself, and toString picks a readable unit.
 */
package org.meldevio.verifiercloud.transportable.units.frequency;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import org.junit.Assert;
import org.junit.Test;

public class FrequencyTest {

  @Test
  public void testConversionsTruncate() {
    // 2.5 MHz is exactly 2,500,000 Hz, while 1,999,999 Hz truncates to 1 MHz and 2.9 GHz truncates
    // to 2 GHz.
    Assert.assertEquals(2_500_000L, Frequency.inMHz(2.5).toHz());
    Assert.assertEquals(3400L, Frequency.inKHz(3_400_000).toMHz());
    Assert.assertEquals(1L, Frequency.inHz(1_999_999).toMHz());
    Assert.assertEquals(2L, Frequency.inGHz(2.9).toGHz());
    Assert.assertEquals(Frequency.inGHz(1), Frequency.inKHz(1_000_000));
  }

  @Test
  public void testOrdering() {
    Frequency low = Frequency.inHz(999);
    Frequency mid = Frequency.inKHz(1);
    Frequency high = Frequency.inGHz(1.5);
    Assert.assertEquals(ImmutableList.of(low, mid, high),
        Ordering.natural().sortedCopy(ImmutableList.of(high, low, mid)));
  }

  @Test
  public void testToString() {
    Assert.assertEquals("999 Hz", Frequency.inHz(999).toString());
    // The expected strings show one decimal below ten in the chosen unit (2.4 GHz, 1.0 kHz).
    // Larger values are cut to whole numbers, so 250,900 kHz prints as 250 MHz, not 251.
    Assert.assertEquals("2.4 GHz", Frequency.inMHz(2400).toString());
    Assert.assertEquals("250 MHz", Frequency.inKHz(250_900).toString());
    Assert.assertEquals("1.0 kHz", Frequency.inHz(1000).toString());
  }
}
