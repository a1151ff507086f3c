/*
 * Holds the content hash and executable flag for a file entry at a relative path, with subclasses
 * supplying the path through getRelativePathString. equals accepts any FileAtRelativePath and
 * compares hash, path string and flag.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import javax.annotation.concurrent.Immutable;

@Immutable
public abstract class AbstractFileAtRelativePath implements FileAtRelativePath {

  private static final long serialVersionUID = 1252485871331912978L;

  private final HashCode fileHash;
  private final boolean isExecutable;

  public AbstractFileAtRelativePath(HashCode pFileHash, boolean pIsExecutable) {
    // A null hash is rejected here, so equals, hashCode and toString can dereference fileHash
    // without checks.
    fileHash = Preconditions.checkNotNull(pFileHash);
    isExecutable = pIsExecutable;
  }

  @Override
  public HashCode getFileHash() {
    return fileHash;
  }

  @Override
  public boolean isExecutable() {
    return isExecutable;
  }

  /**
   * Returns hash code of underlying file hash.
   */
  @Override
  public final int hashCode() {
    // Only the file hash is used, so entries differing only in path or flag collide, which still
    // stays consistent with equals.
    return fileHash.hashCode();
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof FileAtRelativePath)) {
      return false;
    }
    FileAtRelativePath that = (FileAtRelativePath) other;
    return (this.fileHash.equals(that.getFileHash())
            && this.getRelativePathString().equals(that.getRelativePathString())
            && this.isExecutable == that.isExecutable());
  }

  @Override
  public String toString() {
    return String.format("(%s,%s)", getRelativePathString(), getFileHash().toString());
  }
}
