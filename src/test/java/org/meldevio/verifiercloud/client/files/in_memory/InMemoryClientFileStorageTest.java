/*
 * Runs the base class's shared ClientFileStorage tests against a new in-memory storage, which is
 * created without any initialize call.
 */
package org.meldevio.verifiercloud.client.files.in_memory;

import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.files.ClientFileStorageTestBase;

public class InMemoryClientFileStorageTest extends ClientFileStorageTestBase {

  @Override
  protected ClientFileStorage getClientFileStorageInstance() {
    return new InMemoryClientFileStorage();
  }
}
