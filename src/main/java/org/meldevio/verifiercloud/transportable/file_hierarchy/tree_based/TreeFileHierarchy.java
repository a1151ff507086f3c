package org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Collection;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;

/**
 * The files that a TreeFileHierarchyBuilder placed in its path tree. The tree already rejected
 * duplicate paths and paths that are both a file and a directory, so the files are only kept.
 */
@Immutable
public class TreeFileHierarchy implements FileHierarchy {

  private static final long serialVersionUID = 1L;
  private final ImmutableList<FileAtRelativePath> files;

  TreeFileHierarchy(final Collection<TreeFileAtRelativePath> files) {
    Preconditions.checkNotNull(files);
    this.files = ImmutableList.<FileAtRelativePath>copyOf(files);
  }

  @Override
  public UnmodifiableIterator<FileAtRelativePath> iterator() {
    return files.iterator();
  }

  @Override
  public int size() {
    return files.size();
  }

  /**
   * The order of the files does not matter: the builder keeps them in a set.
   */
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
    return size() == other.size() && ImmutableSet.copyOf(files).equals(ImmutableSet.copyOf(other));
  }
}
