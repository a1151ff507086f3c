/*
 * Describes a file at a relative path given as a string, identified by its content hash, and
 * always passes true as the flag that the tree-based variant fills from an isExecutable value. The
 * path is normalized through StringRelativePath, and both accessors return that one result.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.string_based;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.AbstractFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;

@Immutable
public class DefaultFileAtRelativePath extends AbstractFileAtRelativePath {

  /**
   * Rejects paths that climb out of the start directory and paths that collapse to it: "a/../b"
   * becomes "b" and is kept, while "a/.." normalizes to "." and "../x" is not a child, so both
   * throw IllegalArgumentException.
   */
  public DefaultFileAtRelativePath(final HashCode fileHash, final String relativePath) {
    super(fileHash, true);
    Preconditions.checkNotNull(relativePath);
    this.relativePath = StringRelativePath.from(relativePath);
    Preconditions.checkArgument(
        this.relativePath.isChild(), "%s relies on the parent directory.", relativePath);
    Preconditions.checkArgument(
        !this.relativePath.isWorkingDirectory(),
        "%s is the working directory (which is by definition a directory).",
        relativePath);
  }

  @Override
  public String getRelativePathString() {
    return relativePath.getRelativePath();
  }

  @Override
  public RelativePath getRelativePath() {
    return relativePath;
  }

  private static final long serialVersionUID = -8156495798687261578L;
  private final RelativePath relativePath;
}
