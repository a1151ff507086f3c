package org.meldevio.verifiercloud.client.files;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

/**
 * A ClientFileStorage with getter methods for use by the client's backend.
 */
public interface BackEndClientFileStorage extends ClientFileStorage {
  /**
   * Pushes a file to the ClientFileStorage.
   * After the push the File is readable for the WebClient via getFile.
   *
   * @param file         the file to be pushed to the ClientFileStorage.
   * @param fileHash     the hash-code of the file.
   * @throws IOException can be thrown if the file does not exist.
   */
  void pushFile(Path file, HashCode fileHash)
      throws IOException;

  /**
   * Add a fileContent to the ClientFileStorage.
   * After the push to the ClientFileStorage has been performed, the fileContent
   * object is readable via a methods of the WebClient like getFile().
   *
   * @param fileContentPath the file to be transformed to a FileContent object,
   *                        and pushed to the ClientFileStorage.
   */
  FileContent pushFileAndGetFileContent(Path fileContentPath) throws IOException;


  /**
   * Checks if no files are stored in this file storage.
   *
   * @return true iff no files are stored.
   */
  boolean isEmpty();
}
