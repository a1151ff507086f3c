/*
 * Holds a large file on disk, identified by the hash and size of its uncompressed bytes, while the
 * stored file may be deflate-compressed. fromPath either keeps the original file or compresses it
 * at level 9 into a temporary file, and fromRepresentation adopts a stored file whose name encodes
 * the hash and sizes. Serialisation always sends compressed bytes, compressing on the fly when
 * needed. Deserialised objects are therefore compressed and own a temporary file that the first
 * move-or-copy relocates. Reads inflate transparently.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.CountingOutputStream;
import com.google.common.io.FileBackedOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

@Immutable
public class BigZipFileContent extends AbstractFileContent {

  private static final long serialVersionUID = 1L;

  /**
   * Added to compressed representation names and temporary files; getFileNameTokens strips it
   * again when names are parsed.
   */
  private static final String COMPRESSED_FILE_EXTENTION = ".zip";

  private static final int COMPRESSION_LEVEL = 9;

  /**
   * During serialisation, compressed data up to this size is buffered in memory before spilling to
   * a temporary file.
   */
  private static final MemoryUnit fileThreshold = MemoryUnit.megabyte(25);

  private final MemoryUnit fileSize;
  /**
   * Size in bytes of the file actually stored on disk, whether compressed or not.
   */
  private final MemoryUnit representationSize;

  private final HashCode fileHash;

  /**
   * Whether content holds deflate data that must be inflated to get the file bytes; every
   * deserialised object sets it to true.
   */
  private final transient boolean compressed;

  private transient Path content;

  /**
   * Set only for temporary files this class creates, so that the first moveOrCopy moves rather
   * than copies them.
   */
  private final transient AtomicBoolean tmpFile = new AtomicBoolean(false);

  /**
   * With lazyCompressing the original file is referenced uncompressed and never moved; otherwise
   * it is compressed into a new temporary file that this object owns.
   */
  public static BigZipFileContent fromPath(final Path file, final boolean lazyCompressing)
      throws IOException {
    final MemoryUnit fileSize = MemoryUnit.bytes(Files.size(file));
    final HashCode fileHash = HashUtils.hashFile(file);

    final Path conntent;
    if (lazyCompressing) {
      conntent = Preconditions.checkNotNull(file);
    } else {
      // The temporary file lives in the shared deserialisation directory, which must already be
      // set.
      Files.createDirectories(getDeserialisationPath());

      conntent = getUnambiguousZipFilePath(fileHash);

      final Deflater deflater = new Deflater(COMPRESSION_LEVEL);
      // The streams are closed, finishing the deflate data, before the finally block releases the
      // Deflater's native resources.
      try (final OutputStream output = Files.newOutputStream(conntent);
          DeflaterOutputStream compressOS = new DeflaterOutputStream(output, deflater);) {

        Files.copy(file, compressOS);

      } finally {
        deflater.end();
      }
    }

    final BigZipFileContent result =
        new BigZipFileContent(conntent, fileHash, fileSize, !lazyCompressing);
    // Lets the first moveOrCopy move the temporary compressed file instead of linking it.
    result.tmpFile.set(!lazyCompressing);
    return result;
  }

  /**
   * Accepts "<hash>_<size>" for plain files and "<hash>_<storedSize>_<originalSize>.zip" for
   * compressed ones; for example "ab12_300_1000.zip" is 300 bytes on disk holding 1000 bytes of
   * data.
   */
  public static BigZipFileContent fromRepresentation(final Path file, final boolean skipRehashing)
      throws IOException, CorruptedFileException {
    Preconditions.checkArgument(Files.isRegularFile(file), "%s is not a regular file.", file);
    final List<String> tokens = getFileNameTokens(file);
    Preconditions.checkArgument(2 <= tokens.size() && 3 >= tokens.size());
    final boolean compressed = tokens.size() == 3;

    final HashCode fileNameHash = HashCode.fromString(tokens.get(0));
    final MemoryUnit representationNameSize = MemoryUnit.fromString(tokens.get(1));
    final MemoryUnit fileNameSize;
    if (compressed) {
      fileNameSize = MemoryUnit.fromString(tokens.get(2));
    } else {
      fileNameSize = representationNameSize;
    }

    // With skipRehashing only the stored size is compared with the size on disk; otherwise only
    // the hash is recomputed and compared.
    if (skipRehashing) {
      final MemoryUnit representationSize = MemoryUnit.bytes(Files.size(file));
      if (!representationSize.equals(representationNameSize)) {
        throw new CorruptedFileException(file + " has invalid file size.");
      }
    } else {
      final HashCode fileHash;
      if (compressed) {
        fileHash = HashUtils.hashCompressedFile(file);
      } else {
        fileHash = HashUtils.hashFile(file);
      }
      if (!fileHash.equals(fileNameHash)) {
        throw new CorruptedFileException(file + " has invalid file hash.");
      }
    }

    // The original size is taken from the name unchecked; the stored size is measured again by the
    // constructor.
    return new BigZipFileContent(file, fileNameHash, fileNameSize, compressed);
  }

  /**
   * representationSize is measured on disk, so the file must exist when the constructor runs.
   */
  private BigZipFileContent(
      final Path compressedContent,
      final HashCode fileHash,
      final MemoryUnit fileSize,
      final boolean compressed) throws IOException {
    this.content = compressedContent;
    this.fileSize = fileSize;
    this.fileHash = fileHash;
    this.compressed = compressed;
    this.representationSize = MemoryUnit.bytes(Files.size(compressedContent));
  }

  @Override
  public HashCode getFileHash() {
    return fileHash;
  }

  @Override
  public MemoryUnit getFileSize() {
    return fileSize;
  }

  @Override
  public MemoryUnit getRepresentationSize() {
    return this.representationSize;
  }

  @Override
  public void writeToPath(final Path targetPath) throws IOException {
    // Compressed content is inflated into the target and the stored file stays in place; plain
    // content is moved, linked or copied.
    if (compressed) {
      try (InputStream decompressIS = createInputStream()) {
        Files.copy(decompressIS, targetPath);
      }
    } else {
      moveOrCopy(targetPath);
    }
  }

  @Override
  public Path writeRepresentationToPath(final Path targetDir) throws IOException {
    Preconditions.checkArgument(Files.isDirectory(targetDir));
    final String fileName;
    // Names carry the stored size read from disk, plus the original size for compressed data, e.g.
    // "ab12_300_1000.zip"; the stored bytes are placed as they are, still compressed.
    if (compressed) {
      fileName =
          String.format(
              "%s_%s_%s" + COMPRESSED_FILE_EXTENTION,
              fileHash,
              Files.size(content),
              fileSize.toByte());
    } else {
      fileName = String.format("%s_%s", fileHash, Files.size(content));
    }

    final Path file = targetDir.resolve(fileName);
    moveOrCopy(file);

    return file;
  }

  /**
   * The flag is cleared, so only the first call moves the temporary file and repoints content;
   * later calls hard-link, falling back to a copy when linking fails.
   */
  private void moveOrCopy(final Path targetPath) throws IOException {
    if (tmpFile.getAndSet(false)) {
      Files.move(content, targetPath);
      content = targetPath;
    } else {
      try {
        Files.createLink(targetPath, content);
      } catch (IOException nNotSupportedOrFSDifferent) {
        Files.copy(content, targetPath);
      }
    }
  }

  @Override
  public String getContent() {
    // Both branches read every byte into memory and decode it as UTF-8, inflating first when the
    // content is compressed.
    if (compressed) {
      try (InputStream decompressIS = createInputStream()) {
        final byte[] content = ByteStreams.toByteArray(decompressIS);
        return new String(content, Charsets.UTF_8);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } else {
      try {
        return new String(Files.readAllBytes(content), Charsets.UTF_8);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public ByteSource getContentAsByteSource() {
    // Each openStream opens a new stream on the current content path and inflates when needed, so
    // the source can be read more than once.
    return new ByteSource() {

      @Override
      public InputStream openStream() throws IOException {
        return createInputStream();
      }
    };
  }

  /**
   * Callers must close the returned stream; closing the inflating wrapper also closes the file
   * stream beneath it.
   */
  private InputStream createInputStream() throws IOException {
    final InputStream fileStream = Files.newInputStream(content);
    if (compressed) {
      return new InflaterInputStream(fileStream);
    }

    return fileStream;
  }

  /**
   * Stream layout read back by readObject: hash, original size, compressed size, then exactly that
   * many compressed bytes.
   */
  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(fileHash);
    oos.writeObject(fileSize);

    if (compressed) {
      oos.writeObject(representationSize);
      Files.copy(content, oos);
    } else {
      // The compressed length must be written before the data, so plain content is first
      // compressed into a buffer that stays in memory up to 25 MB and then spills to a temporary
      // file.
      try (FileBackedOutputStream fileBackedOut =
          new FileBackedOutputStream((int) fileThreshold.toByte())) {
        try (CountingOutputStream output = new CountingOutputStream(fileBackedOut);
            BufferedOutputStream outputBuffer = new BufferedOutputStream(output)) {
          final Deflater deflater = new Deflater(COMPRESSION_LEVEL);
          try (DeflaterOutputStream compressOS =
              new DeflaterOutputStream(outputBuffer, deflater, 8192)) {
            Files.copy(content, compressOS);
            compressOS.flush();
          } finally {
            deflater.end();
          }
          // Read after the deflate stream has been closed, which finishes it and flushes the
          // buffer, so every compressed byte is counted.
          final MemoryUnit representationSize = MemoryUnit.bytes(output.getCount());
          oos.writeObject(representationSize);
          fileBackedOut.asByteSource().copyTo(oos);
        } finally {
          // reset discards the buffer and deletes any temporary file it spilled to.
          fileBackedOut.reset();
        }
      }
    }
  }

  /**
   * Every incoming object carries compressed bytes, so compressed is forced to true. Final and
   * transient fields get no values from the stream or from initialisers, so they are set by
   * reflection.
   */
  private void readObject(java.io.ObjectInputStream ois) throws IOException {
    final HashCode fileHash;
    final MemoryUnit fileSize;
    final MemoryUnit representationSize;
    try {
      fileHash = (HashCode) ois.readObject();
      fileSize = (MemoryUnit) ois.readObject();
      representationSize = (MemoryUnit) ois.readObject();
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException(e);
    }

    Files.createDirectories(getDeserialisationPath());

    final Path compressedContent = getUnambiguousZipFilePath(fileHash);

    try {
      Field declaredField = getClass().getDeclaredField("fileHash");
      declaredField.setAccessible(true);
      declaredField.set(this, fileHash);

      declaredField = getClass().getDeclaredField("fileSize");
      declaredField.setAccessible(true);
      declaredField.set(this, fileSize);

      declaredField = getClass().getDeclaredField("content");
      declaredField.setAccessible(true);
      declaredField.set(this, compressedContent);

      declaredField = getClass().getDeclaredField("representationSize");
      declaredField.setAccessible(true);
      declaredField.set(this, representationSize);

      declaredField = getClass().getDeclaredField("compressed");
      declaredField.setAccessible(true);
      declaredField.set(this, true);

      declaredField = getClass().getDeclaredField("tmpFile");
      declaredField.setAccessible(true);
      declaredField.set(this, new AtomicBoolean(true));

    } catch (SecurityException
        | IllegalArgumentException
        | IllegalAccessException
        | NoSuchFieldException e) {
      throw new IOException(e);
    }

    // Reads exactly the announced compressed length, leaving the stream positioned after this
    // object.
    final InputStream contentStream = ByteStreams.limit(ois, representationSize.toByte());
    Files.copy(contentStream, compressedContent);
  }

  /**
   * Builds a name from the hash, a random UUID and ".zip", inserting underscores before the
   * extension until no such file exists.
   */
  private static Path getUnambiguousZipFilePath(final HashCode fileNamePrefix) {
    final Path dir = getDeserialisationPath();
    String unambiguousFileName = fileNamePrefix + UUID.randomUUID().toString();
    Path unambiguousFilePath = dir.resolve(unambiguousFileName + COMPRESSED_FILE_EXTENTION);
    while (Files.exists(unambiguousFilePath)) {
      unambiguousFileName += "_";
      unambiguousFilePath = dir.resolve(unambiguousFileName + COMPRESSED_FILE_EXTENTION);
    }

    return unambiguousFilePath;
  }
}
