/*
 * Guice module shared by client programs. It derives the client's storage folders from the user
 * configuration path and installs the operating-system specific bindings first. It then binds file
 * storage, the hash-code cache, run storage, the master connection, the connection builder and
 * request tracking to concrete classes. Program-mode modules extend it and reach the two derived
 * paths through the protected getters.
 */
package org.meldevio.verifiercloud.client.applications;

import com.google.inject.name.Names;

import java.nio.file.Path;

import org.meldevio.verifiercloud.client.files.BackEndClientFileStorage;
import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.files.hashcode_cache.CacheStorageProvider;
import org.meldevio.verifiercloud.client.files.hashcode_cache.DefaultHashCodeCache;
import org.meldevio.verifiercloud.client.files.hashcode_cache.HashCodeCache;
import org.meldevio.verifiercloud.client.files.hashcode_cache.HashCodeCacheFileStorage;
import org.meldevio.verifiercloud.client.files.in_place.InPlaceClientFileStorage;
import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.DefaultClientAPI;
import org.meldevio.verifiercloud.client.network.DefaultMasterConnection;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.results.ActiveRequests;
import org.meldevio.verifiercloud.client.run_storage.ClientRunStorage;
import org.meldevio.verifiercloud.client.run_storage.MemClientRunStorage;
import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.StopApplicationUncaughtExceptionHandler;
import org.meldevio.verifiercloud.global.networking.establishing.connection_builder.ConnectionBuilder;
import org.meldevio.verifiercloud.global.networking.establishing.connection_builder.DefaultConnectionBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.PermanentStorage;
import org.meldevio.verifiercloud.global.util.system.guice.OperatingSystemSpecificBindingsModule;

public abstract class ClientModule extends AbstractCloudModule {
  public static final String CLIENT_CONFIG_FILE = "Config";

  private final Path clientCacheStoragePath;
  private final Path clientPermanentStoragePath;

  /**
   * Both paths are only derived, not checked or created: a configuration path cfg gives cfg/client
   * for permanent storage and cfg/client/cache for the cache.
   */
  public ClientModule(Path userConfigurationPath) {
    this.clientPermanentStoragePath = userConfigurationPath.resolve("client");
    this.clientCacheStoragePath = clientPermanentStoragePath.resolve("cache");
  }

  @Override
  public void configure() {
    install(new OperatingSystemSpecificBindingsModule());
    // ClientFileStorage resolves to the hash-code caching implementation, while
    // BackEndClientFileStorage gets the in-place storage. Eager singletons are built when the
    // injector is created, not on first use.
    bind(ClientFileStorage.class).to(HashCodeCacheFileStorage.class).asEagerSingleton();
    bind(BackEndClientFileStorage.class).to(InPlaceClientFileStorage.class).asEagerSingleton();
    bind(HashCodeCache.class).to(DefaultHashCodeCache.class).asEagerSingleton();
    // The run storage and connection builder are bound without a scope, so each injection gets a
    // new instance unless the implementing class declares its own scope.
    bind(ClientRunStorage.class).to(MemClientRunStorage.class);
    bind(MasterConnection.class).to(DefaultMasterConnection.class);
    bind(ConnectionBuilder.class).to(DefaultConnectionBuilder.class);
    // Qualified by the name "cacheStorage", this storage reaches only injection points that carry
    // that exact @Named value. The cache path is likewise exposed only under
    // "clientCacheStoragePath".
    bind(PermanentStorage.class)
        .annotatedWith(Names.named("cacheStorage"))
        .toProvider(CacheStorageProvider.class)
        .asEagerSingleton();
    bind(Path.class)
        .annotatedWith(Names.named("clientCacheStoragePath"))
        .toInstance(clientCacheStoragePath);
    // MasterConnection is linked to DefaultMasterConnection above, so making the concrete class an
    // eager singleton gives every MasterConnection injection the same connection object.
    bind(DefaultMasterConnection.class).asEagerSingleton();
    bind(ClientAPI.class).to(DefaultClientAPI.class).asEagerSingleton();
    bind(ActiveRequests.class).asEagerSingleton();
    // Code that injects the handler, such as the benchmark client's thread pool, passes uncaught
    // exceptions to StopApplicationUncaughtExceptionHandler.
    bind(Thread.UncaughtExceptionHandler.class).to(StopApplicationUncaughtExceptionHandler.class);

  }

  protected Path getClientPermanentStoragePath() {
    return clientPermanentStoragePath;
  }

  protected Path getClientCacheStoragePath() {
    return clientCacheStoragePath;
  }
}
