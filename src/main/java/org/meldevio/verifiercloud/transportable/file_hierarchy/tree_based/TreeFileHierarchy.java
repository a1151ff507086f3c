package org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileHierarchy;

/**
 * The files that a TreeFileHierarchyBuilder placed in its path tree, kept as a
 * DefaultFileHierarchy.
 */
@Immutable
public class TreeFileHierarchy extends DefaultFileHierarchy {

  private static final long serialVersionUID = 1L;

  TreeFileHierarchy(final Collection<TreeFileAtRelativePath> files) {
    super(ImmutableList.<FileAtRelativePath>copyOf(files));
  }
}
