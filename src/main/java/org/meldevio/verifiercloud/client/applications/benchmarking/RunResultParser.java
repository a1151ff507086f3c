/*
 * Turns the text output of a run into a map from Columns to strings by scanning it line by line
 * and matching each line's leading words. Empty lines are dropped, lines with fewer than two
 * tokens are skipped, and the first word picks the handler; "Number" and "Time" lines go to
 * helpers that check fixed word positions. A later matching line overwrites an earlier value, and
 * columns that no line matches stay absent from the map.
 */
package org.meldevio.verifiercloud.client.applications.benchmarking;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.StringTokenizer;

public class RunResultParser {

  public enum Columns {
    status, cputime, walltime, total, reached, merges, stops, merge_time, stop_time, transfer_time, cpa_time, os, cpu, ram;
  }

  /**
   * Parse the output of a run line by line.
   *
   * @param output the output of the run
   * @return Stat of the run
   */
  public EnumMap<Columns, String> parse(String output) {
    EnumMap<Columns, String> result = new EnumMap<>(Columns.class);

    StringTokenizer lines = new StringTokenizer(output, "\n");
    while(lines.hasMoreTokens()) {
      String line = lines.nextToken();
      String[] lineTokens = line.split("\\s+");
      // Splitting on whitespace yields an empty first token when the line is indented, and
      // matches("") is true only for that empty string, so removing it aligns the keywords at
      // index 0.
      if(lineTokens.length > 0 && lineTokens[0].matches("")) {
        lineTokens = Arrays.copyOfRange(lineTokens, 1, lineTokens.length);
      }
      if(lineTokens.length < 2) {
        continue;
      }
      switch (lineTokens[0]) {
        case "Verification":
          if(lineTokens.length >= 3 && lineTokens[1].equals("result:")) { // Verification result: ...
            // For "Verification result: TRUE." the third token is "TRUE.", and splitting on the
            // dot keeps "TRUE".
            final String status = lineTokens[2].split("\\.")[0];
            result.put(Columns.status, status);
          }
          break;
        case "Number":
          handleBeginnWithNumber(result, lineTokens);
          break;
        case "Time":
          handleBeginWithTime(result, lineTokens);
          break;
        case "CpuTime:":
          result.put(Columns.cputime, lineTokens[1]);
          break;
        case "Walltime:":
          result.put(Columns.walltime, lineTokens[1]);
          break;
      }
    }
    return result;
  }

  private void handleBeginWithTime(EnumMap<Columns, String> result, String[] lineTokens) {
    // For "Time for merge operator: 0.123s" the tokens are Time, for, merge, operator:, 0.123s, so
    // index 4 holds the value.
    if(lineTokens.length >= 5 && lineTokens[1].equals("for")) {
      switch (lineTokens[2]){
        case "merge":
          result.put(Columns.merge_time, lineTokens[4]);
          break;
        case "stop":
          result.put(Columns.stop_time, lineTokens[4]);
          break;
        case "transfer":
          result.put(Columns.transfer_time, lineTokens[4]);
          break;
      }
    }
  }

  private void handleBeginnWithNumber(EnumMap<Columns, String> result, String[] lineTokens) {
    // For "Number of times merged: 42" the tokens are Number, of, times, merged:, 42, so index 4
    // holds the count.
    if(lineTokens.length >= 5 && lineTokens[1].equals("of") && lineTokens[2].equals("times")) { // Number of times ...
      switch (lineTokens[3]) {
        case "stopped:":
          result.put(Columns.stops, lineTokens[4]);
          break;
        case "merged:":
          result.put(Columns.merges, lineTokens[4]);
          break;
      }
    }
  }
}
