package org.meldevio.verifiercloud.global.permanent_storage.configurations;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.Maps;
import com.google.common.io.CharSource;
import com.google.common.io.LineProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;

/**
 * Base for handlers of "key = value" configuration files. Writing is delegated to the
 * Configuration itself; reading is shared through parseConfig.
 */
public abstract class AbstractConfigurationHandler<T extends Configuration>
    implements ConfigurationHandler<T> {

  private final Logger logger;

  public AbstractConfigurationHandler(Logger logger) {
    this.logger = checkNotNull(logger);
  }

  /**
   * Returns all configuration options which can be parsed and written by this instance.
   */
  protected abstract ImmutableCollection<ConfigurationOption<?>> getAllConfigurationOptions();

  @Override
  final public void write(OutputStream outputStream) throws IOException {
    // The writer is flushed but not closed, so the caller keeps ownership of the stream and must
    // close it.
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, Charsets.UTF_8));

    getParseResult().write(writer);
    writer.flush();
  }

  @Override
  final public void write(OutputStream outputStream, T configuration) throws IOException {
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, Charsets.UTF_8));

    configuration.write(writer);
    writer.flush();
  }

  /**
   * Parses a configuration and returns a map from all given config options to their values.
   *
   * @param source The config file
   * @return a map mapping all given config values to their values.
   */
  final protected Map<ConfigurationOption<?>, String> parseConfig(CharSource source,
      String sourceName) throws IOException {

    ConfigLineProcessor lineProcessor = new ConfigLineProcessor(sourceName);

    source.readLines(lineProcessor);

    return lineProcessor.getResult();
  }

  /**
   * Collects key-value pairs line by line. Unknown keys and malformed lines are logged and
   * skipped. Only a repeated option aborts the whole read.
   */
  private final class ConfigLineProcessor implements LineProcessor<Map<ConfigurationOption<?>, String>> {

    private final String sourceName;

    private Map<ConfigurationOption<?>, String> result;

    ConfigLineProcessor(String sourceName) {
      this.result = Maps.newHashMap();
      this.sourceName = sourceName;
    }

    @Override
    public boolean processLine(String line) throws IOException {
      // Trimming first means indented comments and whitespace-only lines are skipped too.
      line = line.trim();

      // ignore empty lines and comments
      if (line.startsWith("#") || line.isEmpty()) {
        return true;
      }

      // limit(2) splits only at the first '=', so "a = b=c" gives key "a" and value "b=c". A line
      // without '=' yields a single element.
      Iterable<String> keyValuePair = Splitter.on('=').trimResults().limit(2).split(line);

      // check that we only have one equal sign.
      if (FluentIterable.from(keyValuePair).size() != 2) {
        logger.logf(Level.WARNING, "Ignoring invalid entry in %s. Expected key-value pair, but got '%s'.", sourceName, line);
        return true; // process all lines (no fail fast behaviour)
      }

      String keyToken = FluentIterable.from(keyValuePair).first().get();
      String valueToken = FluentIterable.from(keyValuePair).last().get();

      // find actual config option.
      ConfigurationOption<?> key = null;
      // Linear search by exact, case-sensitive option name.
      for (ConfigurationOption<?> option : getAllConfigurationOptions()) {
        if (option.getName().equals(keyToken)) {
          key = option;
          break;
        }
      }

      // given config option does not exists.
      if (key == null) {
        logger.logf(Level.WARNING, "Ignoring invalid option in %s: %s",
            sourceName, keyToken);
        return true;
      }

      // State invariant: key is unique and does exists.

      if (result.containsKey(key)) {
        // Unlike the other problems, a duplicate aborts reading with an IOException.
        // DefaultConfigurationHandler turns that into a ParseException.
        throw new IOException("Multiple definitions of option '" + keyToken
            + "' in " + sourceName);
      }

      result.put(key, valueToken);
      return true;
    }

    @Override
    public Map<ConfigurationOption<?>, String> getResult() {
      return result;
    }
  }
}
