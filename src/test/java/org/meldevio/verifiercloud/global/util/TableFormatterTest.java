/*
 * Checks TableFormatter's layout and its argument checks. The expected strings show that the first
 * constructor argument is the number of cells per row and the second is the indent in front of
 * each row.
 */
package org.meldevio.verifiercloud.global.util;

import org.junit.Assert;
import org.junit.Test;

public class TableFormatterTest {

  @Test
  public void testColumnsArePaddedToLongestCell() {
    TableFormatter formatter = new TableFormatter(3, 2);
    formatter.addRow("a", "x", "last");
    formatter.addRow("abc", 42, "z");
    // Worked example: column one is padded to three characters because of abc, and column two to
    // two characters because of 42. Cells are separated by one space, and the last column is not
    // padded, so z has no trailing spaces.
    Assert.assertEquals("  a   x  last\n  abc 42 z\n", formatter.buildTable());
    // A table with no rows builds to the empty string.
    Assert.assertEquals("", new TableFormatter(1, 0).buildTable());
  }

  @Test
  public void testInvalidArguments() {
    try {
      new TableFormatter(2, 0).addRow("only one");
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      new TableFormatter(0, 0);
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      new TableFormatter(1, -1);
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
