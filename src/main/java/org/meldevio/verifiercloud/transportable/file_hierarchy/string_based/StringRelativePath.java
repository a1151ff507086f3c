/*
 * Stores a relative path as the normalized string of a java.nio Path, so the same location written
 * two ways, such as "a/./b" and "a/b", gives one string, and the working directory is spelled "."
 * rather than as an empty string. Instances come only from the two static factories, and both pass
 * through the private constructor's checks.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.string_based;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;

@Immutable
public final class StringRelativePath implements RelativePath {

  /**
   * Throws for absolute and empty input; input that normalizes to nothing, such as "a/..", is
   * stored as "." instead.
   */
  private StringRelativePath(Path path) {
    Preconditions.checkNotNull(path);
    Preconditions.checkArgument(!path.isAbsolute(), "%s is not a relative path.", path);
    Preconditions.checkArgument(!path.equals(EMPTY_PATH), "Given path is empty.");

    String normalizedPath = path.normalize().toString();
    this.relativePath = normalizedPath.isEmpty() ? "." : normalizedPath;
  }

  @Override
  public boolean isWorkingDirectory() {
    return relativePath.equals(".");
  }

  @Override
  public boolean isChild() {
    // Path.startsWith compares whole name elements, so "../a" is not a child while "..a" is.
    return !Paths.get(this.relativePath).startsWith(SUPER_DIRECTORY);
  }

  @Override
  public String getRelativePath() {
    return this.relativePath;
  }

  public static RelativePath from(String relativePath) {
    Preconditions.checkNotNull(relativePath);
    return new StringRelativePath(Paths.get(relativePath));
  }

  public static RelativePath from(Path relativePath) {
    return new StringRelativePath(relativePath);
  }

  @Override
  public String toString() {
    return this.relativePath;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof RelativePath)) {
      return false;
    }
    RelativePath that = (RelativePath) other;
    // Compares by string with any RelativePath, which keeps equals consistent with hashCode, since
    // both use the same string.
    return that.getRelativePath().equals(this.getRelativePath());
  }

  @Override
  public int hashCode() {
    return this.relativePath.hashCode();
  }

  private static final long serialVersionUID = -2938852138565426897L;

  private static final Path SUPER_DIRECTORY = Paths.get("..");

  private static final Path EMPTY_PATH = Paths.get("");

  private final String relativePath;
}
