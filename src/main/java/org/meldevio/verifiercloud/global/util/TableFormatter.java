/*
 * Builds a plain-text table with left-aligned columns. addRow stores each row as strings.
 * buildTable sizes every column except the last to its widest entry plus one space. It then
 * formats each row with a shared format string that starts with offset spaces and ends in a
 * newline.
 */
package org.meldevio.verifiercloud.global.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class TableFormatter {

  private static final int MINIMAL_COLUMN_LENGTH = 1;
  private static final int COLUMN_SPACER = 1;

  /**
   * Number of spaces printed before each row.
   */
  private final int offset;
  private final int columns;

  private final List<List<String>> rows = Lists.newArrayList();

  public TableFormatter(int pColumns, int pOffset) {
    Preconditions.checkArgument(pOffset >= 0, "The offset is negative (%s)", pOffset);
    this.offset = pOffset;

    Preconditions.checkArgument(pColumns > 0, "Number of columns invalid: %s", pColumns);
    this.columns = pColumns;
  }

  public void addRow(Object... pElements) {
    // Every row must have exactly the configured number of cells, because buildTable indexes each
    // row by column.
    Preconditions.checkArgument(pElements.length == columns, "Incorrect number of elements: %s", pElements.length);

    List<String> row = Lists.newArrayList();
    for (Object element : pElements) {
      row.add(element.toString());
    }

    rows.add(row);
  }

  public String buildTable() {

    // Each column starts at width 1, so a column holding only empty strings still takes one
    // character.
    int[] columnLengths = new int[columns];
    for (int i = 0; i < columnLengths.length; i++) {
      columnLengths[i] = MINIMAL_COLUMN_LENGTH;
    }

    // The last column needs no padding.
    for (List<String> row : rows) {
      for (int i = 0; i < columnLengths.length -1; i++) {
        String element = row.get(i);

        // Example: offset 2 with rows (ab, x) and (abcd, y) gives widths 5 and 1, format "
        // %-5s%-1s\n", and the first line "  ab   x".
        columnLengths[i] = Math.max(columnLengths[i], element.length() + COLUMN_SPACER);
      }
    }

    String tableFormat = getTableFormat(columnLengths);
    StringBuilder tableBuilder = new StringBuilder();
    for (List<String> row : rows) {
      // Cells are format arguments rather than part of the format, so a % inside a cell prints
      // literally; with no rows the result is an empty string.
      tableBuilder.append(String.format(tableFormat, row.toArray()));
    }

    return tableBuilder.toString();
  }

  private String getTableFormat(int[] pColumnLengths) {

    StringBuilder tableFormatBuilder = new StringBuilder();

    tableFormatBuilder.append(getStringOfLength(offset));
    for (int columnLength : pColumnLengths) {
      tableFormatBuilder.append("%-").append(columnLength).append("s");
    }
    tableFormatBuilder.append('\n');

    return tableFormatBuilder.toString();
  }

  private String getStringOfLength(int length) {
    Preconditions.checkArgument(length >= 0, "length is negative: %s", length);

    StringBuilder builder = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      builder.append(' ');
    }
    return builder.toString();
  }
}
