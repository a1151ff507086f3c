/*
 * Builds file hierarchies from a growing set of program files plus, for each build, extra argument
 * files, and keeps path clashes out while doing so. Every file added is routed through a private
 * tree of ForwardRelativePath nodes, one per path element below the "." root, and the node for a
 * file's path holds the file entries placed at that exact path. The walk rejects a file whose path
 * lies above a program file's path, or that shares its path with a different program file. The
 * public methods synchronize on the builder because they share the mutable tree and program file
 * set.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;

public class TreeFileHierarchyBuilder {
  public static final String ROOT_PREFIX = ".";

  private class ForwardTree {

    /**
     * Prepends ROOT_PREFIX so the element sequence starts with ".", which the root node checks
     * against its own element; "a/b" becomes ".", "a", "b".
     */
    private TreeFileAtRelativePath getTreeFileAtRelativePath(final FileAtRelativePath file) {
      @SuppressWarnings("resource")
      Iterator<Path> simplePathElemIterator =
          Iterators.concat(
              Paths.get(ROOT_PREFIX).iterator(),
              Paths.get(file.getRelativePathString()).iterator());

      PeekingIterator<Path> nameElements = Iterators.peekingIterator(simplePathElemIterator);
      return root.getTreeFileAtRelativePath(file, nameElements);
    }

    /**
     * A path node: children maps the next name element to the deeper node, and childFiles holds
     * the file entries whose path ends exactly at this node.
     */
    private class ForwardRelativePath {

      private ForwardRelativePath() {
        this.path = TreeRelativePath.createRoot();
      }

      /**
       * Consumes the remaining elements to build a fresh chain below parent, one node per element,
       * and places the file entry at the last node; each child is linked to its parent only after
       * the child's own constructor returns.
       */
      private ForwardRelativePath(
          final Iterator<Path> nameElements,
          final FileAtRelativePath file,
          final ForwardRelativePath parent) {
        Preconditions.checkNotNull(nameElements);
        Preconditions.checkNotNull(file);
        Preconditions.checkNotNull(parent);
        Preconditions.checkArgument(nameElements.hasNext());

        this.path = new TreeRelativePath(nameElements.next().toString(), parent.getPath());

        if (nameElements.hasNext()) {
          ForwardRelativePath newChildPath = new ForwardRelativePath(nameElements, file, this);
          addChildPath(newChildPath.getPathElement(), newChildPath);
        } else {
          createAddAndReturnChildFile(file);
        }
      }

      /**
       * Consumes the current element, checks that it names this node, then descends along existing
       * children.
       */
      private TreeFileAtRelativePath getTreeFileAtRelativePath(
          final FileAtRelativePath file, final PeekingIterator<Path> pathElements) {

        Preconditions.checkArgument(pathElements.hasNext());

        String currentPathElement = pathElements.next().toString();
        Preconditions.checkArgument(currentPathElement.equals(getPathElement()));

        TreeFileAtRelativePath result;
        if (pathElements.hasNext()) {
          String nextPathElement = pathElements.peek().toString();
          Preconditions.checkArgument(pathElements.hasNext());
          if (children.containsKey(nextPathElement)) {
            ForwardRelativePath childPath = children.get(nextPathElement);
            result = childPath.getTreeFileAtRelativePath(file, pathElements);
          } else {
            // The remaining elements are copied into an array because the constructor below uses
            // up its iterator, while a second walk over the same elements must then start again
            // from the new child.
            Path[] args = Iterators.toArray(pathElements, Path.class);

            @SuppressWarnings({"unchecked", "resource"})
            PeekingIterator<Path> newPathElements1 =
                Iterators.peekingIterator(Iterators.forArray(args));

            @SuppressWarnings({"unchecked", "resource"})
            PeekingIterator<Path> newPathElements2 =
                Iterators.peekingIterator(Iterators.forArray(args));

            ForwardRelativePath newChildPath =
                new ForwardRelativePath(newPathElements1, file, this);
            addChildPath(nextPathElement, newChildPath);
            // The second walk reaches the new leaf and produces the returned entry through the
            // same leaf logic that an existing path goes through.
            result = newChildPath.getTreeFileAtRelativePath(file, newPathElements2);
          }
        } else {

          // At the file's own node, no program file may sit at any deeper path, since this path
          // would then be both a file and a directory.
          for (ForwardRelativePath childPath : children.values()) {
            childPath.checkNoBuildFileInSubtree();
          }

          // Another entry already at this path may stay only if it is not a program file; the
          // matching entry is returned rather than added again.
          if (childFiles.contains(file)) {
            for (TreeFileAtRelativePath tmpFile : childFiles) {
              if (!tmpFile.equals(file)) {
                Preconditions.checkArgument(!programFiles.contains(tmpFile));
              }
            }

            result = getChildFile(file);
          } else {

            // A new entry is added only when no entry already here is a program file, so a second,
            // different file cannot join a program file at the same path.
            for (TreeFileAtRelativePath tmpPath : childFiles) {
              Preconditions.checkArgument(!programFiles.contains(tmpPath));
            }

            result = createAddAndReturnChildFile(file);
          }
        }

        return result;
      }

      /**
       * Throws if any entry anywhere below this node is a program file.
       */
      private void checkNoBuildFileInSubtree() throws IllegalArgumentException {
        for (TreeFileAtRelativePath childFile : childFiles) {
          Preconditions.checkArgument(!programFiles.contains(childFile));
        }

        for (ForwardRelativePath childPath : children.values()) {
          childPath.checkNoBuildFileInSubtree();
        }
      }

      private TreeFileAtRelativePath getChildFile(final FileAtRelativePath file) {
        for (TreeFileAtRelativePath tempFile : childFiles) {
          if (tempFile.equals(file)) {
            return tempFile;
          }
        }
        throw new IllegalArgumentException(
            String.format(
                "ForwardPath %s does not contain a direct child %s", path.getPathElement(), file));
      }

      private TreeRelativePath getPath() {
        return this.path;
      }

      private String getPathElement() {
        return path.getPathElement();
      }

      /**
       * Rejects a key that differs from the child's own element or that is already taken.
       */
      private void addChildPath(final String nextPathElement, final ForwardRelativePath newChildPath) {
        boolean equals = newChildPath.getPathElement().equals(nextPathElement);
        Preconditions.checkArgument(
            equals, String.format("%s, %s", newChildPath.getPathElement(), nextPathElement));
        Preconditions.checkArgument(!children.containsKey(nextPathElement));
        children.put(nextPathElement, newChildPath);
      }

      private TreeFileAtRelativePath createAddAndReturnChildFile(final FileAtRelativePath newChildFile) {
        TreeFileAtRelativePath newChildTeeFile =
            new TreeFileAtRelativePath(newChildFile.getFileHash(), path, newChildFile.isExecutable());
        Preconditions.checkArgument(!childFiles.contains(newChildTeeFile));
        childFiles.add(newChildTeeFile);
        return newChildTeeFile;
      }

      private final Map<String, ForwardRelativePath> children = Maps.newHashMap();

      private final Set<TreeFileAtRelativePath> childFiles = Sets.newHashSet();

      private final TreeRelativePath path;
    }

    private ForwardTree() {}

    private final ForwardRelativePath root = new ForwardRelativePath();
  }

  public synchronized FileHierarchy buildForAgrumentFile(
      final FileAtRelativePath argumentFile) {
    return buildForAgrumentFiles(Lists.newArrayList(argumentFile));
  }

  public synchronized FileHierarchy buildForAgrumentFiles(
      final Iterable<FileAtRelativePath> argumentFiles) {
    // Starts from every program file, then adds each argument file that is not already one of
    // them. Argument files are registered in the shared tree, so they stay there for later calls,
    // but they are checked only against program files.
    List<TreeFileAtRelativePath> builtFiles = Lists.newArrayList(programFiles);

    for (FileAtRelativePath argumentFile : argumentFiles) {

      if (!programFiles.contains(argumentFile)) {
        TreeFileAtRelativePath argumentTreeFile =
            forwardTree.getTreeFileAtRelativePath(argumentFile);
        builtFiles.add(argumentTreeFile);
      }
    }
    return new TreeFileHierarchy(builtFiles);
  }

  public synchronized int size() {
    return this.programFiles.size();
  }

  public synchronized void addProgramFiles(final FileAtRelativePath file) {
    Preconditions.checkNotNull(file);

    // A file that is already present is skipped, so adding the same file twice has no effect.
    if (!programFiles.contains(file)) {
      TreeFileAtRelativePath treeFile = forwardTree.getTreeFileAtRelativePath(file);
      programFiles.add(treeFile);
    }
  }

  public synchronized void addProgramFiles(final Iterable<FileAtRelativePath> files) {
    Preconditions.checkNotNull(files);
    for (FileAtRelativePath fileAtRelativePath : files) {
      addProgramFiles(fileAtRelativePath);
    }
  }

  public synchronized FileHierarchy build() {
    return new TreeFileHierarchy(programFiles);
  }

  public TreeFileHierarchyBuilder() {
    this.forwardTree = new ForwardTree();
    this.programFiles = Sets.newHashSet();
  }

  private ForwardTree forwardTree;

  private Set<TreeFileAtRelativePath> programFiles;
}
