/*
 * Holds a large file by path rather than in memory, identified by its hash and byte size.
 * Instances come from an existing file, from a stored representation named "<hash>_<size>", or
 * from Java deserialisation. Deserialisation streams the raw bytes into a new file under the
 * shared deserialisation directory. That temporary file is moved on the first write and linked or
 * copied afterwards, while instances built by the factories never move their source.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

@Immutable
public class BigFileContent extends AbstractFileContent {

  private static final long serialVersionUID = 1L;

  private final MemoryUnit fileSize;

  private final HashCode fileHash;

  /**
   * Path of the bytes on disk; it is not serialised, and it is repointed when writeToPath moves a
   * temporary file.
   */
  private transient Path content;

  /**
   * Becomes true only in readObject, whose bytes sit in a temporary file that the first
   * writeToPath may move instead of copy.
   */
  private final transient AtomicBoolean tmpFile = new AtomicBoolean(false);

  /**
   * Hashes the whole file once; the file is referenced, not copied, so the stored hash does not
   * follow later changes to it.
   */
  public static BigFileContent fromPath(Path file) throws IOException {
    final MemoryUnit fileSize = MemoryUnit.bytes(Files.size(file));
    final HashCode fileHash = HashUtils.hashFile(file);

    return new BigFileContent(file, fileHash, fileSize);
  }

  /**
   * Checks a file named by writeRepresentationToPath, e.g. "ab12_1024" for 1024 bytes. With
   * skipRehashing only the size token is compared with the size on disk; otherwise the file is
   * rehashed and only the hash token is compared. Either mismatch raises CorruptedFileException.
   */
  public static BigFileContent fromRepresentation(final Path file, final boolean skipRehashing)
      throws IOException, CorruptedFileException {
    Preconditions.checkArgument(Files.isRegularFile(file), "%s is not a regular file.", file);
    final List<String> tokens = getFileNameTokens(file);
    // Names with any other number of underscore-separated tokens than two are rejected with
    // IllegalArgumentException.
    Preconditions.checkArgument(tokens.size() == 2);

    final MemoryUnit fileSize = MemoryUnit.bytes(Files.size(file));

    final HashCode fileNameHash = HashCode.fromString(tokens.get(0));
    if (skipRehashing) {
      final MemoryUnit fileNameSize = MemoryUnit.fromString(tokens.get(1));
      if (!fileSize.equals(fileNameSize)) {
        throw new CorruptedFileException(file + " has invalid file size.");
      }
    } else {
      final HashCode fileHash = HashUtils.hashFile(file);
      if (!fileHash.equals(fileNameHash)) {
        throw new CorruptedFileException(file + " has invalid file hash.");
      }
    }

    // The hash comes from the name and has been checked against the content only when
    // skipRehashing is false.
    return new BigFileContent(file, fileNameHash, fileSize);
  }

  private BigFileContent(final Path file, final HashCode fileHash, final MemoryUnit fileSize)
      throws IOException {
    this.fileSize = Preconditions.checkNotNull(fileSize);
    this.fileHash = Preconditions.checkNotNull(fileHash);
    this.content = Preconditions.checkNotNull(file);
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
    return fileSize;
  }

  @Override
  public void writeToPath(final Path targetPath) throws IOException {
    // getAndSet clears the flag, so only the first write moves the temporary file and later writes
    // link or copy from its new location.
    if (tmpFile.getAndSet(false)) {
      Files.move(content, targetPath);
      content = targetPath;
    } else {
      try {
        // A hard link avoids copying the data; when linking fails, for instance across file
        // systems, the bytes are copied instead.
        Files.createLink(targetPath, content);
      } catch (IOException nNotSupportedOrFSDifferent) {
        Files.copy(content, targetPath);
      }
    }
  }

  @Override
  public Path writeRepresentationToPath(final Path targetDir) throws IOException {
    Preconditions.checkArgument(Files.isDirectory(targetDir));
    // The size is read from disk in bytes, giving names like "ab12_1024" that fromRepresentation
    // parses back.
    final String fileName = String.format("%s_%s", fileHash, Files.size(content));
    final Path file = targetDir.resolve(fileName);
    writeToPath(file);

    return file;
  }

  @Override
  public String getContent() {
    // Reads the whole file into memory and decodes it as UTF-8; I/O failures surface as unchecked
    // exceptions.
    try (InputStream inputStream = Files.newInputStream(content)) {
      final byte[] contentByte = ByteStreams.toByteArray(inputStream);
      return new String(contentByte, Charsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public ByteSource getContentAsByteSource() {
    return com.google.common.io.Files.asByteSource(content.toFile());
  }

  /**
   * Stream layout read back by readObject: hash, then size, then the raw file bytes.
   */
  private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
    oos.writeObject(fileHash);
    oos.writeObject(fileSize);

    com.google.common.io.Files.copy(content.toFile(), oos);
  }

  /**
   * Field initialisers do not run during deserialisation, so the final fields, tmpFile included,
   * are set by reflection once the header is read.
   */
  private void readObject(java.io.ObjectInputStream ois) throws IOException {
    final HashCode fileHash;
    final MemoryUnit fileSize;
    try {
      fileHash = (HashCode) ois.readObject();
      fileSize = (MemoryUnit) ois.readObject();
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException(e);
    }

    // The target file is placed under the shared deserialisation directory, which must be set
    // beforehand; its parent directories are created first.
    this.content = getUnambiguousFilePath(fileHash);
    Files.createDirectories(content.getParent());

    try {
      Field declaredField = getClass().getDeclaredField("fileHash");
      declaredField.setAccessible(true);
      declaredField.set(this, fileHash);

      declaredField = getClass().getDeclaredField("fileSize");
      declaredField.setAccessible(true);
      declaredField.set(this, fileSize);

      declaredField = getClass().getDeclaredField("tmpFile");
      declaredField.setAccessible(true);
      declaredField.set(this, new AtomicBoolean(true));

    } catch (SecurityException
        | IllegalArgumentException
        | IllegalAccessException
        | NoSuchFieldException e) {
      throw new IOException(e);
    }

    // Reads exactly fileSize bytes, so the stream is left positioned after this object's data.
    final InputStream contentStream = ByteStreams.limit(ois, fileSize.toByte());
    Files.copy(contentStream, content);
  }

  /**
   * Appends a random UUID to the hash with no separator, then adds underscores until no file of
   * that name exists.
   */
  private static Path getUnambiguousFilePath(HashCode fileNamePrefix) {
    final Path dir = getDeserialisationPath();

    final StringBuilder unambiguousFileName = new StringBuilder();
    unambiguousFileName.append(fileNamePrefix).append(UUID.randomUUID());

    Path unambiguousFilePath = dir.resolve(unambiguousFileName.toString());
    while (Files.exists(unambiguousFilePath)) {
      unambiguousFileName.append('_');
      unambiguousFilePath = dir.resolve(unambiguousFileName.toString());
    }
    return unambiguousFilePath;
  }
}
