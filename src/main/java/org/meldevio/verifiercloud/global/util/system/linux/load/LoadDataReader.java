/*
 * Reads the system load averages from /proc/loadavg. readLoad delegates to a OneValueCache built
 * with a four-second interval and a LoadProvider. That provider reads the file's first line and
 * passes it to parseLoadavg, which takes the first three space-separated fields as the 1-, 5- and
 * 15-minute averages. Read failures surface as SystemEnvironmentException, and unparsable content
 * as UnexpectedFileFormatException.
 */
package org.meldevio.verifiercloud.global.util.system.linux.load;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;
import org.meldevio.verifiercloud.global.util.system.UnexpectedFileFormatException;
import org.meldevio.verifiercloud.global.util.system.cache.InstanceProvider;
import org.meldevio.verifiercloud.global.util.system.cache.OneValueCache;
import org.meldevio.verifiercloud.transportable.info.worker.LoadData;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public final class LoadDataReader {

  private static final Path LOADAVG_PATH = Paths.get("/proc/loadavg");
  /**
   * Five space-separated fields are expected, and only the first three are captured. For example,
   * "0.52 0.58 0.59 1/389 12345" gives "0.52", "0.58" and "0.59".
   */
  private static final Pattern LOADAVG_FILE_PATTERN = Pattern.compile("^(.*) (.*) (.*) .* .*$");

  private final OneValueCache<LoadData, SystemEnvironmentException> valueCache =
      new OneValueCache<>(TimeInterval.seconds(4), new LoadProvider());

  public LoadData readLoad() throws SystemEnvironmentException {
    return valueCache.get();
  }

 /**@param loadavg The contents of the /proc/loadavg file.
  */
  @VisibleForTesting static LoadData parseLoadavg(String loadavg)
      throws SystemEnvironmentException {
    // matches() requires the whole string to fit, so input with fewer than five fields is rejected
    // with the file path and content in the message.
    Matcher matcher = LOADAVG_FILE_PATTERN.matcher(loadavg);
    if (matcher.matches()) {
      String load1 = matcher.group(1);
      String load5 = matcher.group(2);
      String load15 = matcher.group(3);
      return new LoadData(parseFloat(load1), parseFloat(load5), parseFloat(load15));
    } else {
      throw new UnexpectedFileFormatException(
          "File format of " + LOADAVG_PATH + " is unexpected: '" + loadavg + "'");
    }
  }

  /**
   * A field that is not a float, such as an empty string, is reported as a file format error, not
   * as a NumberFormatException.
   */
  private static float parseFloat(String str) throws UnexpectedFileFormatException {
    try {
      return Float.parseFloat(str);
    } catch (NumberFormatException e) {
      throw new UnexpectedFileFormatException(
          "Expected floating point number instead of " + str);
    }
  }

  private static final class LoadProvider
      implements InstanceProvider<LoadData, SystemEnvironmentException> {

    @Override
    public LoadData getInstance() throws SystemEnvironmentException {
      try {
        //There is only one line in /proc/loadavg.
        String loadData = Files.readAllLines(LOADAVG_PATH, Charset.defaultCharset()).get(0);
        return parseLoadavg(loadData);
      } catch (IOException e) {
        // I/O errors are wrapped so that callers of readLoad see only SystemEnvironmentException
        // and its subtypes.
        throw new SystemEnvironmentException(e);
      }
    }
  }
}
