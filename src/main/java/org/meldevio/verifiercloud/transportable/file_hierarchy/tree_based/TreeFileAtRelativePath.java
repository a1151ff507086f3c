/*
 * Describes a file whose path is a node of a TreeRelativePath chain, with its content hash and
 * executable flag handed to the shared base class. Unlike the string-based file it runs no path
 * checks; the node is kept as given, and the node builds its own string form.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.AbstractFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;

@Immutable
public class TreeFileAtRelativePath extends AbstractFileAtRelativePath {

  public TreeFileAtRelativePath(
      final HashCode fileHash, final TreeRelativePath relativePath, final boolean isExecutable) {
    super(fileHash, isExecutable);
    this.treeRelativePath = Preconditions.checkNotNull(relativePath);
  }

  @Override
  public String getRelativePathString() {
    return this.treeRelativePath.getRelativePath();
  }

  @Override
  public RelativePath getRelativePath() {
    return this.treeRelativePath;
  }

  private static final long serialVersionUID = -6240867470249021350L;
  private final TreeRelativePath treeRelativePath;
}
