/*
 * Used by DefaultPermanentStorage and DefaultPermanentDirectory to load a file into a
 * StorageFileParser. A missing file is first created with the parser's default content and a
 * warning is logged. The file is then read as UTF-8 and handed to parse.
 */
package org.meldevio.verifiercloud.global.permanent_storage;

import com.google.common.base.Charsets;
import com.google.common.io.CharSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageReadException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageWriteException;

public class PermanentStorageUtil {
  private PermanentStorageUtil() {}

  public static void parseFile(
      Path file, StorageFileParser<?> handler, Logger logger)
      throws PermanentStorageException {

    // File does not exists: create a default one
    if (!Files.exists(file)) {
      // CREATE_NEW fails rather than overwrite if the file appeared since the check.
      // Try-with-resources closes the stream before the file is read.
      try (OutputStream outputStream = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW)) {
        handler.write(outputStream);
      } catch (IOException e) {
        throw new PermanentStorageWriteException(e);
      }

      logger.logf(
          Level.WARNING,
          "File %s does not exists in file storage. A default file was created.",
          file);
    }

    // An existing directory or other non-regular file fails with an unchecked
    // IllegalArgumentException, not a storage exception.
    if (!Files.exists(file) || !Files.isRegularFile(file)) {
      throw new IllegalArgumentException("Given path is not a regular file: " + file);
    }

    try {
      CharSource source = com.google.common.io.Files.asCharSource(file.toFile(), Charsets.UTF_8);
      handler.parse(source, file.toString());
    } catch (ParseException | IOException e) {
      // Both parse and I/O failures become a PermanentStorageReadException carrying only the
      // message.
      throw new PermanentStorageReadException(e.getMessage());
    }
  }
}
