/*
 * Reads the processor's maximum frequency and its model name on Linux from kernel files.
 * getMaxFrequency takes the cpufreq value for cpu0 when that file is readable, and otherwise takes
 * the first "cpu MHz" entry in /proc/cpuinfo. getCPUModel tidies the first "model name" entry of
 * /proc/cpuinfo. Every call reads the files again, and I/O errors are wrapped in
 * SystemEnvironmentException. The parsing lives in static helpers that take line lists, so it can
 * be run on any list of lines.
 */
package org.meldevio.verifiercloud.global.util.system.linux.processors;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.UnexpectedFileFormatException;
import org.meldevio.verifiercloud.transportable.units.frequency.Frequency;

public class ProcessorReader {

  /**
   * Only cpu0's cpufreq entry is read, so the frequency comes from that core alone; the kernel
   * gives this value in kHz.
   */
  private static final Path CPUFREQ_PATH =
      Paths.get("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
  private static final Path CPUINFO_PATH = Paths.get("/proc/cpuinfo");

  public Frequency getMaxFrequency() throws SystemEnvironmentException {
    // An existing but unreadable cpufreq file also takes the /proc/cpuinfo path.
    if (Files.isReadable(CPUFREQ_PATH)) {
      // read frequency from cpufreq
      try {
        // Only the first line is parsed; readAllLines strips the line terminator, so a file
        // holding "2400000" gives 2,400,000 kHz, which is 2.4 GHz.
        String maxFreqKHz =
            Files.readAllLines(CPUFREQ_PATH, Charset.defaultCharset()).get(0);
        return Frequency.inKHz(Long.parseLong(maxFreqKHz));
      } catch (IOException e) {
        throw new SystemEnvironmentException(e);
      }
    } else {
      // fall back to the frequency listed in /proc/cpuinfo
      try {
        List<String> cpuinfoLines = Files.readAllLines(CPUINFO_PATH, Charset.defaultCharset());
        return getProcessorFrequency(cpuinfoLines);
      } catch (IOException e) {
        throw new SystemEnvironmentException(e);
      }
    }
  }


  @VisibleForTesting
  static Frequency getProcessorFrequency(List<String> cpuinfoLines)
      throws UnexpectedFileFormatException {
    // matches() needs the whole line to fit, so "cpu MHz\t\t: 2394.454" gives 2394.454 MHz; only
    // the first matching line, for the first processor listed, is used.
    Pattern pattern = Pattern.compile("cpu MHz\\s*:\\s*([0-9.]+)");
    for (String line : cpuinfoLines) {
      Matcher matcher = pattern.matcher(line);
      if (matcher.matches()) {
        return Frequency.inMHz(Float.parseFloat(matcher.group(1)));
      }
    }

    // Reached when no line matches, including an empty list.
    throw new UnexpectedFileFormatException("Missing frequency in cpuinfo.");
  }


  public String getCPUModel() throws SystemEnvironmentException {
    try {
      List<String> cpuinfoLines = Files.readAllLines(CPUINFO_PATH, Charset.defaultCharset());
      return getCleanCPUModel(cpuinfoLines);
    } catch (IOException e) {
      throw new SystemEnvironmentException(e);
    }
  }


  @VisibleForTesting
  static String getCleanCPUModel(List<String> cpuinfoLines) throws UnexpectedFileFormatException {
    // The group takes everything after the colon and the spaces that follow it; only the first
    // processor's entry is used.
    Pattern pattern = Pattern.compile("model name\\s*:\\s*(.+)");
    for (String line : cpuinfoLines) {
      Matcher matcher = pattern.matcher(line);
      if (matcher.matches()) {
        // For example "Model(R) X9(TM) CPU @ 3.40GHz" loses "(R)", "(TM)" and " CPU" and becomes
        // "Model X9 @ 3.40 GHz".
        return cleanUpCPUModel(matcher.group(1));
      }
    }

    // Thrown for an empty list or when no line carries a model name.
    throw new UnexpectedFileFormatException("cpuinfo does not contain 'model name'");
  }

  // TODO use messy name as fallback?
  private static String cleanUpCPUModel(String originalModelName) {
    // remove redundant spaces and tm-ingredients
    return CharMatcher.WHITESPACE.trimAndCollapseFrom(originalModelName, ' ')
        .replace("(R)", "")
        .replace("(TM)", "")
        .replace("(tm)", "")
        .replace(" Processor", "")
        .replace(" CPU", "")
        // add space between hertz number and hertz letters (GHz)
        .replaceAll("([0-9])GHz", "$1 GHz");
  }
}
