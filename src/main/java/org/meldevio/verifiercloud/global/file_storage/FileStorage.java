/*
 * Contract for a hash-keyed file store that is initialized with a base directory before files are
 * added and queried by hash; T is the handle that addFile returns for stored content.
 */
package org.meldevio.verifiercloud.global.file_storage;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;

public interface FileStorage<T> {

  void initializeFileStorage(Path baseWorkingDir) throws IOException;

  boolean isFileKnown(HashCode fileHash);

  T addFile(FileContent fileContent) throws IOException;

  /** Returns information about the state of this {@link FileStorage}. */
  FileStorageInformation getFileStorageInformation();
}
