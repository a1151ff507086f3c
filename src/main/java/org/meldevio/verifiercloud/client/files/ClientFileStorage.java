package org.meldevio.verifiercloud.client.files;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

/**
 * A FileStorage that can be pushed to from the client's WebFrontEnd.
 * This FileStorage offers additional methods to get and remove files.
 */
public interface ClientFileStorage {
  /**
   * Initialize this file storage. Must be called before usage.
   */
  void initialize() throws PermanentStorageException, IOException;

  /**
   * Pushes a file to the {@link ClientFileStorage}.
   * After the push the File is readable via getFile.
   *
   * @param file         the file to be pushed to the ClientFileStorage.
   * @return             The content hashcode of the pushed file.
   * @throws IOException can be thrown if the file does not exist.
   */
  HashCode pushFile(Path file) throws IOException;

  /**
   * Returns true if the given fileHash name is stored in this {@link ClientFileStorage}.
   *
   * @param fileHash the file hash code.
   * @return         true, iff the fileHash is stored in this {@link ClientFileStorage}.
   */
  boolean isFileKnown(HashCode fileHash);

  /**
   * The client's WebFrontEnd can get a file from the {@link ClientFileStorage}.
   *
   * @param fileHash   hash code of the file to get from this {@link ClientFileStorage}.
   * @return           the file corresponding to the given hash code.
   *
   * @throws FileUnknownException can be thrown if the file with the given hash code does not exist.
   */
  FileContent getFile(HashCode fileHash) throws FileUnknownException;

  /**
   * Returns a file from the {@link ClientFileStorage} and removes it from this {@link ClientFileStorage}.
   *
   * @param fileHash   hash code of the file to be removed from this {@link ClientFileStorage}.
   * @return           the file corresponding to the given hash code.
   *
   * @throws FileUnknownException can be thrown if the file with the given hash code does not exist.
   */
  FileContent getAndRemoveFile(HashCode fileHash) throws FileUnknownException;

  /**
   * Removes a file from the {@link ClientFileStorage}. Provides a
   * means to remove unused files to avoid filling up the file storage.
   *
   * @param fileHash   the file hashcode to be removed from this {@link ClientFileStorage}.
   */
  void removeFile(HashCode fileHash);
}
