/*
 * Checks the file storage that consults a hash-code cache before hashing files. It runs the shared
 * ClientFileStorage tests plus tests specific to the cache. Each storage wraps an in-place back
 * end, and each cache object is a new view over one permanent store under the temporary folder, so
 * a second cache reads what an earlier one wrote. Storages must be initialized before use and may
 * be cleaned up only once.
 */
package org.meldevio.verifiercloud.client.files.hashcode_cache;

import com.google.common.hash.HashCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.files.ClientFileStorageTestBase;
import org.meldevio.verifiercloud.client.files.in_place.InPlaceClientFileStorage;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.permanent_storage.DefaultPermanentStorage;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;

public class HashCodeCacheFileStorageTest extends ClientFileStorageTestBase {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The store directory is fixed under the temporary folder, so every cache made in one test
   * shares it.
   */
  private DefaultHashCodeCache newCache() throws PermanentStorageException {
    DefaultPermanentStorage storage = new DefaultPermanentStorage(tmp.getRoot().toPath().resolve("cache"), new MemoryLogger());
    storage.initialize();
    return new DefaultHashCodeCache(storage, new MemoryLogger());
  }

  @Override
  protected ClientFileStorage getClientFileStorageInstance() throws PermanentStorageException {
    return newStorage(newCache());
  }

  /**
   * initialize throws IOException, which is wrapped so this helper fits the base class's
   * PermanentStorageException signature.
   */
  private HashCodeCacheFileStorage newStorage(HashCodeCache cache) throws PermanentStorageException {
    HashCodeCacheFileStorage storage = new HashCodeCacheFileStorage(cache, new InPlaceClientFileStorage());
    try {
      storage.initialize();
    } catch (java.io.IOException e) {
      throw new PermanentStorageException(e);
    }
    return storage;
  }

  @Test
  public void knownPathKeepsItsHashUntilModified() throws Exception {
    Path file = tmp.newFile("input.c").toPath();
    Files.write(file, "int main;".getBytes("UTF-8"));
    // The recorded hash belongs to different text, so getting it back from the push proves the
    // file's contents were not hashed.
    HashCode stored = DefaultFileContent.fromString("recorded earlier").getFileHash();
    DefaultHashCodeCache cache = newCache();
    cache.addHashCode(file, Files.getLastModifiedTime(file), stored);
    HashCodeCacheFileStorage storage = newStorage(cache);

    // Same timestamp: the recorded hash is taken without reading the file.
    Assert.assertEquals(stored, storage.pushFile(file));
    // Dropping the entry makes the next push a new one.
    storage.removeFile(stored);

    // Moving the timestamp back by 5000 ms makes the cached entry stale, so the file is hashed and
    // the cache is updated.
    Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() - 5000));
    HashCode fresh = storage.pushFile(file);
    Assert.assertEquals(DefaultFileContent.fromString("int main;").getFileHash(), fresh);
    Assert.assertEquals(fresh, cache.getHashCode(file));
  }

  @Test
  public void cacheIsWrittenWhenStorageEmptiesAndReadByNextStart() throws Exception {
    Path file = tmp.newFile("input.c").toPath();
    Files.write(file, "content".getBytes("UTF-8"));
    HashCodeCacheFileStorage storage = newStorage(newCache());
    HashCode hash = storage.pushFile(file);
    // Removing the only file leaves the storage empty.
    storage.getAndRemoveFile(hash);

    // A new cache over the same directory must find the hash, keyed by the absolute path.
    DefaultHashCodeCache reloaded = newCache();
    reloaded.initialize();
    Assert.assertTrue(reloaded.isHashCodeKnown(file.toAbsolutePath()));
    Assert.assertEquals(hash, reloaded.getHashCode(file.toAbsolutePath()));

    // A second cleanup is an error, not a no-op.
    storage.cleanup();
    try {
      storage.cleanup();
      Assert.fail("second cleanup");
    } catch (IllegalStateException expected) {
    }
  }

  @Test(expected = IllegalStateException.class)
  public void pushBeforeInitializeFails() throws Exception {
    // No initialize call is made, so the first push must throw.
    new HashCodeCacheFileStorage(new DummyHashCodeCache(), new InPlaceClientFileStorage())
        .pushFile(tmp.newFile("f").toPath());
  }
}
