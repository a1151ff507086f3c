/*
 * Checks that StringToSchedulingPriorityFunction reads every priority name regardless of letter
 * case and reads back what it writes. Unknown names are refused with a message listing the valid
 * choices.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;

public class StringToSchedulingPriorityFunctionTest {

  private final StringToSchedulingPriorityFunction function =
      new StringToSchedulingPriorityFunction();

  @Test
  public void testEveryPriorityReadsBackInAnyCase() throws InvalidOptionException {
    for (SchedulingPriority priority : SchedulingPriority.values()) {
      Assert.assertEquals(priority, function.fromString(function.toString(priority)));
      // The lower-case name is accepted too.
      Assert.assertEquals(priority, function.fromString(priority.name().toLowerCase()));
    }
  }

  @Test
  public void testUnknownPriorityNamesTheChoices() {
    try {
      function.fromString("premium");
      Assert.fail();
    } catch (InvalidOptionException e) {
      // The message lists the choices in the order URGENT, HIGH, LOW, IDLE.
      Assert.assertTrue(e.getMessage(),
          e.getMessage().contains("premium is not one of URGENT, HIGH, LOW, IDLE"));
    }
  }
}
