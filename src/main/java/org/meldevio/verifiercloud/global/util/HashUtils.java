/*
 * SHA-1 helpers built on Guava hashing. One hashes a byte array held in memory; the others stream
 * their input from a file or a ByteSource. hashFile and hashCompressedFile both delegate to
 * hashByteSource. hashCompressedFile first wraps the file in a zlib inflater, so its hash covers
 * the decompressed bytes.
 */
package org.meldevio.verifiercloud.global.util;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.InflaterInputStream;

public final class HashUtils {

  public static HashCode getSha1Hash(final byte[] pFileContent) {
    // A null array fails here with NullPointerException, before the hasher is reached.
    Preconditions.checkNotNull(pFileContent);

    HashFunction sha1Hasher = Hashing.sha1();
    HashCode fileHashCode = sha1Hasher.hashBytes(pFileContent);

    return fileHashCode;
  }

  /**
   * Returns the SHA1 hash of a path
   */
  public static HashCode hashFile(Path pToFile) throws IOException{
    return hashByteSource(Files.asByteSource(pToFile.toFile()));
  }

  /**
   * Returns the SHA1 hash of a byte source.
   */
  public static HashCode hashByteSource(ByteSource pSource) throws IOException {
    // ByteSource.hash opens the stream, reads it to the end and closes it, so a large file is
    // never held in memory all at once.
    return pSource.hash(Hashing.sha1());
  }

  /**
   * Returns the SHA1 hash of the uncompressed file.
   */
  public static HashCode hashCompressedFile(final Path pToFile) throws IOException {
    ByteSource inf = new ByteSource() {

      @Override
      public InputStream openStream() throws IOException {
        // InflaterInputStream expects zlib-wrapped deflate data; data in another format, such as
        // gzip, makes reading fail with an IOException.
        return new InflaterInputStream(java.nio.file.Files.newInputStream(pToFile));
      }
    };

    return hashByteSource(inf);
  }
}
