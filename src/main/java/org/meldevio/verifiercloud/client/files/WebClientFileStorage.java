package org.meldevio.verifiercloud.client.files;

import java.io.IOException;

import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

/**
 * A FileStorage for a client WebFrontEnd.
 */
public interface WebClientFileStorage extends ClientFileStorage {

  /**
   * The client's WebFrontEnd can push a file to the {@link ClientFileStorage}.
   * After the push it is readable via getFile.
   *
   * @param fileContent the file to be pushed to the ClientFileStorage.
   * @throws IOException can be thrown if the push fails.
   */
  void pushFile(FileContent fileContent) throws IOException;

  /**
   * Implementations may do I/O while cleaning up, hence the IOException; the dummy one does
   * nothing.
   */
  void cleanup() throws IOException;
}
