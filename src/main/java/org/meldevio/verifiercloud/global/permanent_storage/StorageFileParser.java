package org.meldevio.verifiercloud.global.permanent_storage;

import com.google.common.io.CharSource;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Reads and writes one kind of storage file. parse fills the state that getParseResult returns.
 * Missing files are created with write(OutputStream) and parsed right after, so that output must
 * be accepted by parse.
 */
public interface StorageFileParser<T> {
  /**
   * Reads the configuration from the input reader.
   *
   * @param source The input to read.
   * @param sourceName the source name: used for debugging only
   * @throws ParseException
   * @throws IOException
   */
  public void parse(CharSource source, String sourceName) throws ParseException, IOException;

  /**
   * Writes the default configuration to the given output stream.
   *
   * @param outputStream The output to write to.
   * @throws IOException Is thrown if an IO error occurs.
   */
  public void write(OutputStream outputStream) throws IOException;

  /**
   * Writes the given object to the given output stream.
   *
   * @param outputStream The output to write to.
   * @param objectToParse The object to be written.
   * @throws IOException Is thrown if an IO error occurs.
   */
  public void write(OutputStream outputStream, T objectToParse) throws IOException;

  /**
   * Returns the parsed result of a {@link #parse(CharSource, String)}}. Must always returns an
   * non-<code>null</code> result.
   */
  public T getParseResult();
}
