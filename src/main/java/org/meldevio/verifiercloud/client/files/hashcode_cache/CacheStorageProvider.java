/*
 * Guice provider that builds the permanent storage behind the client's hash code cache, rooted at
 * the injected "clientCacheStoragePath" directory.
 */
package org.meldevio.verifiercloud.client.files.hashcode_cache;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.nio.file.Path;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.DefaultPermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.PermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;

public class CacheStorageProvider implements Provider<PermanentStorage> {

  private final Logger logger;
  private final Path clientCacheStoragePath;

  @Inject
  public CacheStorageProvider(final Logger logger,
                              @Named("clientCacheStoragePath") final Path clientCacheStoragePath) {
    // A null logger or path fails here, at injection time, rather than later in get.
    this.logger = Preconditions.checkNotNull(logger);
    this.clientCacheStoragePath = Preconditions.checkNotNull(clientCacheStoragePath);

  }

  /**
   * Each call creates and initializes a new storage object, so it is usable when handed out; a
   * failed initialization is rethrown unchecked because Provider.get cannot declare a checked
   * exception.
   */
  @Override
  public PermanentStorage get() {
    DefaultPermanentStorage permanentStorage = new DefaultPermanentStorage(clientCacheStoragePath, logger);
    try {
      permanentStorage.initialize();
    } catch (PermanentStorageException e) {
      throw new RuntimeException(e);
    }
    return permanentStorage;
  }
}
