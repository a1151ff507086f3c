/*
 * Checks Processor's id ranges, its equality and text form, and its natural order. The processor
 * id accepts 0 to 65535, and core and socket ids accept 0 to 255. Any value outside these ranges
 * raises IllegalArgumentException.
 */
package org.meldevio.verifiercloud.transportable.info.processors;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import org.junit.Assert;
import org.junit.Test;

public class ProcessorTest {

  @Test
  public void testIdsSurviveThePackingUpToTheirLimits() {
    // Each id at the top of its range comes back unchanged through its getter.
    Processor largest = new Processor(65535, 255, 255);
    Assert.assertEquals(65535, largest.getProcessorId());
    Assert.assertEquals(255, largest.getCoreId());
    Assert.assertEquals(255, largest.getSocketId());
    Processor small = new Processor(3, 1, 2);
    Assert.assertEquals("processor: 3; core id: 1; socket id: 2", small.toString());
    Assert.assertEquals(new Processor(3, 1, 2), small);
    Assert.assertNotEquals(new Processor(3, 1, 1), small);
  }

  @Test
  public void testIdsBeyondTheLimitsAreRejected() {
    // Each row puts one id just outside its range, either one below zero or one above the maximum.
    int[][] invalid = {{65536, 0, 0}, {-1, 0, 0}, {0, 256, 0}, {0, -1, 0}, {0, 0, 256}, {0, 0, -1}};
    for (int[] ids : invalid) {
      try {
        new Processor(ids[0], ids[1], ids[2]);
        Assert.fail(ids[0] + " " + ids[1] + " " + ids[2]);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void testOrderingGroupsBySocketThenCore() {
    Processor socket1 = new Processor(0, 0, 1);
    Processor core1 = new Processor(1, 1, 0);
    Processor core0 = new Processor(7, 0, 0);
    Processor first = new Processor(2, 0, 0);
    // The order is by socket, then core, then processor id. So (2,0,0) precedes (7,0,0), core 1
    // comes next, and socket 1 sorts last even though its processor id is 0.
    Assert.assertEquals(ImmutableList.of(first, core0, core1, socket1),
        Ordering.natural().sortedCopy(ImmutableList.of(socket1, core1, core0, first)));
  }
}
