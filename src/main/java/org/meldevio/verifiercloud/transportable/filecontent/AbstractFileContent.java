/*
 * Base for file contents whose identity is their file hash: equals, hashCode and toString all go
 * through getFileHash, so two contents with the same hash compare equal wherever their bytes are
 * stored. Static settings shared by the whole process steer deserialisation in subclasses. The
 * deserialisation directory must be set before any subclass creates temporary files, or
 * getDeserialisationPath fails.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.io.Files;

import java.nio.file.Path;
import java.util.List;

public abstract class AbstractFileContent implements FileContent {

  private static final long serialVersionUID = 1L;

  private static transient boolean writeRepresentationOnDeserialisation = false;
  private static transient Path deserialisationPath;

  private static final Splitter nameSplitter = Splitter.on('_');

  protected static boolean getWriteRepresentationOnDeserialisation() {
    return writeRepresentationOnDeserialisation;
  }

  public static void setWriteRepresentationOnDeserialisation(
      boolean writeRepresentationOnDeserialisation) {
    AbstractFileContent.writeRepresentationOnDeserialisation = writeRepresentationOnDeserialisation;
  }

  protected static Path getDeserialisationPath() {
    // Fails with IllegalStateException while setDeserializationPath has not been given a path.
    Preconditions.checkState(AbstractFileContent.deserialisationPath != null);

    return AbstractFileContent.deserialisationPath;
  }

  public static void setDeserializationPath(Path deserialisationPath) {
    AbstractFileContent.deserialisationPath = deserialisationPath;
  }

  @Override
  public int hashCode() {
    return getFileHash().hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof FileContent)) {
      return false;
    }
    final FileContent that = (FileContent) other;

    return this.getFileHash().equals(that.getFileHash());
  }

  @Override
  public String toString() {
    return "File[" + getFileHash() + "]";
  }

  /**
   * Strips the last extension and splits on underscores, keeping empty pieces; for example
   * "ab12_300_1000.zip" gives ["ab12", "300", "1000"].
   */
  public static List<String> getFileNameTokens(final Path file) {
    String fileName = file.getFileName().toString();
    return nameSplitter.splitToList(Files.getNameWithoutExtension(fileName));
  }
}
