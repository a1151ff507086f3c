/*
 * Represents a relative path as a chain of name elements, each node pointing to its parent, up to
 * a root that stands for the working directory "." and has no parent. The string form is assembled
 * from the chain on first request and cached in a transient field, so it is rebuilt after
 * deserialization.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based;

import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;

@Immutable
public class TreeRelativePath implements RelativePath {
  public static TreeRelativePath createRoot() {
    return new TreeRelativePath(".");
  }

  private TreeRelativePath(final String nameElement) {
    this.nameElement = Preconditions.checkNotNull(nameElement);
    Preconditions.checkArgument(nameElement.equals("."));
    this.optionalParent = null;
  }

  /**
   * Accepts any element text without checking it, so the chain is not normalized.
   */
  public TreeRelativePath(final String nameElement, final TreeRelativePath relativPath) {
    this.nameElement = Preconditions.checkNotNull(nameElement);
    this.optionalParent = Preconditions.checkNotNull(relativPath);
  }

  @Override
  public String getRelativePath() {
    // The cache is volatile; threads racing here may each build the string, but they store the
    // same value.
    if (this.pathBuffer == null) {
      StringBuilder stringBuilder = getRelativePath(new StringBuilder());
      this.pathBuffer = stringBuilder.toString();
    }
    // The root builds an empty string, which is reported as ".".
    return this.pathBuffer.isEmpty() ? "." : this.pathBuffer;
  }

  /**
   * The recursion reaches the root first, and the root adds nothing, so elements come out from
   * root to leaf with the platform separator between them; for example, root, "a", "b.c" gives
   * "a/b.c" on a system using '/'.
   */
  private StringBuilder getRelativePath(final StringBuilder stringBuilder) {
    if (this.optionalParent != null) {
      optionalParent.getRelativePath(stringBuilder);
      if (stringBuilder.length() > 0) {
        stringBuilder.append(File.separatorChar);
      }

      stringBuilder.append(this.nameElement);
    }
    return stringBuilder;
  }

  protected boolean hasParent() {
    return optionalParent != null;
  }

  public String getPathElement() {
    return this.nameElement;
  }

  @Override
  public boolean isWorkingDirectory() {
    return this.optionalParent == null;
  }

  @Override
  public boolean isChild() {
    return !Paths.get(getRelativePath()).startsWith(SUPER_DIRECTORY);
  }

  @Override
  public String toString() {
    return getRelativePath();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof RelativePath)) {
      return false;
    }
    RelativePath that = (RelativePath) other;
    // Compares by string with any RelativePath, consistent with the string-based path's equals and
    // hashCode.
    return that.getRelativePath().equals(this.getRelativePath());
  }

  @Override
  public int hashCode() {
    return getRelativePath().hashCode();
  }

  private static final long serialVersionUID = 2L;

  private static final Path SUPER_DIRECTORY = Paths.get("..");

  private final String nameElement;

  @Nullable private final TreeRelativePath optionalParent;

  @Nullable private transient volatile String pathBuffer;
}
