/*
 * Checks how StringToTimeIntervalFunction reads durations. A bare number means seconds and
 * surrounding spaces are ignored; empty input is zero. Number-and-unit pairs may be written with
 * or without spaces, in any order, and are summed. toString writes the total number of seconds, so
 * the output reads back to the same interval.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class StringToTimeIntervalFunctionTest {

  private final StringToTimeIntervalFunction function = new StringToTimeIntervalFunction();

  @Test
  public void testBareNumberIsSeconds() throws InvalidOptionException {
    Assert.assertEquals(TimeInterval.seconds(90), function.fromString(" 90 "));
    Assert.assertEquals(TimeInterval.zero(), function.fromString(""));
  }

  @Test
  public void testUnitPairs() throws InvalidOptionException {
    // Worked example: 1 h plus 30 min is 90 minutes. "2 m 3 hours" shows the pairs may appear in
    // any order.
    Assert.assertEquals(TimeInterval.minutes(90), function.fromString("1h 30min"));
    Assert.assertEquals(
        TimeInterval.sum(TimeInterval.days(2), TimeInterval.seconds(5)), function.fromString("2d5s"));
    Assert.assertEquals(
        TimeInterval.sum(TimeInterval.hours(3), TimeInterval.minutes(2)),
        function.fromString("2 m 3 hours"));
    // "0s 5s" is accepted as 5 seconds, while "5s 3s" below is refused.
    Assert.assertEquals(TimeInterval.seconds(5), function.fromString("0s 5s"));
  }

  @Test
  public void testInvalidInput() {
    for (String input : new String[] {
        "5 x", "5S", "5s 3s", "1h 2hours", "h", "5 h 3", "1,5h", "-5"}) {
      try {
        function.fromString(input);
        Assert.fail(input);
      } catch (InvalidOptionException expected) {
      }
    }
  }

  @Test
  public void testWrittenValueReadsBack() throws InvalidOptionException {
    TimeInterval interval = TimeInterval.sum(TimeInterval.hours(2), TimeInterval.seconds(7));
    // 2 h plus 7 s is 7200 + 7 = 7207 seconds.
    Assert.assertEquals("7207", function.toString(interval));
    Assert.assertEquals(interval, function.fromString(function.toString(interval)));
  }
}
