/*
 * Holds a fixed list of files at relative paths and refuses any list in which a path repeats or
 * one entry's path is a parent directory of another's. The constructor validates first and then
 * copies into an ImmutableList, which backs iteration and size. Equality and hashing ignore order:
 * the hash comes from the set of files, and equals sorts both sides by path string before
 * comparing them.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.string_based;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.UnmodifiableIterator;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;

@Immutable
public class DefaultFileHierarchy implements FileHierarchy {

  @Override
  public UnmodifiableIterator<FileAtRelativePath> iterator() {
    return files.iterator();
  }

  @Override
  public int size() {
    return files.size();
  }

  public DefaultFileHierarchy(final Collection<FileAtRelativePath> files) {
    Preconditions.checkNotNull(files);
    checkPathUniqueness(files);
    this.files = ImmutableList.copyOf(files);
  }

  /**
   * Records each path in one map, true for a file and false for a directory found by cutting off
   * trailing elements at the platform separator. For example, "a/b/c" stores a/b/c=true, a/b=false
   * and a=false. A later "a/d" stops at the known "a", a later "a/b" throws as given twice, and a
   * later "a/b/c/d" throws because "a/b/c" is a file.
   */
  private void checkPathUniqueness(final Iterable<FileAtRelativePath> files) {
    Map<String, Boolean> collisionMap = Maps.newHashMap();
    for (final FileAtRelativePath fileAtRelativePath : files) {
      String pathRepresentation = fileAtRelativePath.getRelativePathString();
      Boolean previousValue = collisionMap.put(pathRepresentation, true);
      if (previousValue != null) {
        throw new RuntimeException(
            "Path must be unique. " + pathRepresentation + " is given twice.");
      }

      // Register all parent directories; stop once a directory is already known.
      boolean unknownPath = true;
      int lastPos;

      // Stopping at the first known directory loses nothing, because that directory's own
      // ancestors were stored when it was first registered.
      while (unknownPath
          && (lastPos = pathRepresentation.lastIndexOf(File.separatorChar)) != -1) {
        pathRepresentation = pathRepresentation.substring(0, lastPos);
        previousValue = collisionMap.put(pathRepresentation, false);
        if (previousValue != null) {
          if (previousValue) {
            String collisionDescription =
                String.format(
                    "A path is used both as a directory and as a file: %s", pathRepresentation);
            throw new RuntimeException(collisionDescription);
          } else {
            unknownPath = false;
          }
        }
      }
    }
  }

  @Override
  public int hashCode() {
    return ImmutableSet.copyOf(files).hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof FileHierarchy)) {
      return false;
    }

    FileHierarchy other = (FileHierarchy) obj;
    // Equal hashes are required before the costlier sort and compare; once both lists are sorted
    // by path string, they are compared entry by entry regardless of their original order.
    if (hashCode() == other.hashCode()) {
      List<FileAtRelativePath> thisFiles = Lists.newArrayList(iterator());
      List<FileAtRelativePath> thatFiles = Lists.newArrayList(other.iterator());
      Comparator<FileAtRelativePath> comperator =
          new Comparator<FileAtRelativePath>() {

            @Override
            public int compare(final FileAtRelativePath o1, final FileAtRelativePath o2) {
              return o1.getRelativePathString().compareTo(o2.getRelativePathString());
            }
          };
      Collections.sort(thisFiles, comperator);
      Collections.sort(thatFiles, comperator);
      return thisFiles.equals(thatFiles);
    }
    return false;
  }

  private static final long serialVersionUID = -6316997863411101741L;
  private final ImmutableList<FileAtRelativePath> files;
}
