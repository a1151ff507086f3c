/*
 * Checks how StringToMemoryUnitFunction reads memory sizes. The input is a number with an optional
 * unit; a bare number means bytes, and units are bytes, kilo, mega and giga in several spellings,
 * in any letter case. A fraction is allowed only with a unit below it to convert into, and with at
 * most three decimals. It is counted in the next smaller unit, at a factor of 1000.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class StringToMemoryUnitFunctionTest {

  private final StringToMemoryUnitFunction function = new StringToMemoryUnitFunction();

  @Test
  public void testUnitsAndSpellings() throws InvalidOptionException {
    Assert.assertEquals(MemoryUnit.bytes(512), function.fromString("512"));
    Assert.assertEquals(MemoryUnit.bytes(512), function.fromString("512 bytes"));
    Assert.assertEquals(MemoryUnit.kilobyte(2), function.fromString("2 kilobytes"));
    Assert.assertEquals(MemoryUnit.megabyte(64), function.fromString("64 MB"));
    Assert.assertEquals(MemoryUnit.megabyte(5), function.fromString("5 mega"));
    Assert.assertEquals(MemoryUnit.gigabyte(7), function.fromString("7 GIGABYTES"));
  }

  @Test
  public void testFractionsCountInNextSmallerUnit() throws InvalidOptionException {
    // Worked examples: 1.5k is 1500 bytes, 1.25M is 1250 kB and 1.005GB is 1005 MB. "3.00" passes
    // because its fraction is zero.
    Assert.assertEquals(MemoryUnit.bytes(1500), function.fromString("1.5k"));
    Assert.assertEquals(MemoryUnit.kilobyte(1250), function.fromString("1.25M"));
    Assert.assertEquals(MemoryUnit.megabyte(1050), function.fromString("1.05g"));
    Assert.assertEquals(MemoryUnit.megabyte(1005), function.fromString("1.005GB"));
    Assert.assertEquals(MemoryUnit.bytes(3), function.fromString("3.00"));
  }

  @Test
  public void testInvalidInput() {
    // Refused: a fraction of bytes, four decimals, the unknown unit TB, a negative value, a bad
    // prefix, empty input, a unit without a number, and a space inside the number.
    for (String input : new String[] {
        "1.5", "1.5 B", "1.2345k", "5 TB", "-1", "5 kmega", "", "k", "1 000"}) {
      try {
        function.fromString(input);
        Assert.fail(input);
      } catch (InvalidOptionException expected) {
      }
    }
  }

  @Test
  public void testWrittenValueReadsBack() throws InvalidOptionException {
    // 1,500,000 bytes written out read back as the same value.
    MemoryUnit memory = MemoryUnit.bytes(1_500_000);
    Assert.assertEquals(memory, function.fromString(function.toString(memory)));
  }
}
