/*
 * Accepts pushed file contents and cleanup requests but does nothing with them, so lookups behave
 * exactly as in the parent storage.
 */
package org.meldevio.verifiercloud.client.files;

import java.io.IOException;

import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class DummyWebClientFileStorage extends DummyClientFileStorage implements WebClientFileStorage {

  @Override
  public void pushFile(final FileContent fileContent) throws IOException {
    // Do nothing
  }

  @Override
  public void cleanup() {
    // Do nothing
  }
}
