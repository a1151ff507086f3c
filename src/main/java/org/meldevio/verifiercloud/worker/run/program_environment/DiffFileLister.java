package org.meldevio.verifiercloud.worker.run.program_environment;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.hash.HashCode;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;

import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileHierarchyBuilder;

/**
 * This class implements the visitor pattern when lists all files that were added
 * to a directory using a specific ignore list.
 *
 */
class DiffFileLister implements FileVisitor<Path> {

  private final Path basePath;
  private final Set<Path> pathsToIgnore;
  private final int maxRunResultFiles;

  private final TreeFileHierarchyBuilder tfBuilder = new TreeFileHierarchyBuilder();

  /**
   * basePath must exist when the lister is built. Up to maxRunResultFiles files are accepted, and
   * one more triggers the abort.
   */
  public DiffFileLister(Path basePath, Set<Path> pathsToIgnore, int maxRunResultFiles) {
    checkNotNull(basePath);
    checkArgument(Files.exists(basePath));

    this.basePath = basePath;
    this.pathsToIgnore = checkNotNull(pathsToIgnore);
    this.maxRunResultFiles = maxRunResultFiles;
  }

  /**
   * TERMINATE ends the walk without an error, so the size is checked again afterwards to tell an
   * aborted walk from a complete one. Exactly maxRunResultFiles files still succeed.
   */
  public Iterable<FileAtRelativePath> getNewFiles() throws IOException, TooManyResultFilesException {
    // this function starts the actual visitation of files
    Files.walkFileTree(basePath, this);

    // check if aborted due to too many files
    if (tfBuilder.size() > maxRunResultFiles) {
      // signal too many files
      throw new TooManyResultFilesException();
    }

    return tfBuilder.build();
  }

  /* (non-Javadoc)
   * @see java.nio.file.FileVisitor#preVisitDirectory(java.lang.Object, java.nio.file.attribute.BasicFileAttributes)
   */
  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
    return FileVisitResult.CONTINUE;
  }

  /* (non-Javadoc)
   * @see java.nio.file.FileVisitor#visitFile(java.lang.Object, java.nio.file.attribute.BasicFileAttributes)
   */
  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    // eliminates base dir
    Path relFilePath = basePath.relativize(file);
    // Ignore entries are matched against paths relative to basePath, so absolute entries never
    // match.
    if (!pathsToIgnore.contains(relFilePath)) {
      // file is neither ignored nor a directory - so add to output list
      HashCode fileHash = HashUtils.hashFile(file);
      FileAtRelativePath fileAtRelativePath = new DefaultFileAtRelativePath(fileHash, relFilePath.toString());
      tfBuilder.addProgramFiles(fileAtRelativePath);
    }

    // while reading files, count for large number of result files, to avoid
    // out of memory errors
    if (tfBuilder.size() > maxRunResultFiles) {
      // abort traversal!
      return FileVisitResult.TERMINATE;
    }

    return FileVisitResult.CONTINUE;
  }

  /* (non-Javadoc)
   * @see java.nio.file.FileVisitor#visitFileFailed(java.lang.Object, java.io.IOException)
   */
  @Override
  public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
    // Files that cannot be visited are skipped silently and do not count toward the limit.
    return FileVisitResult.CONTINUE;
  }

  /* (non-Javadoc)
   * @see java.nio.file.FileVisitor#postVisitDirectory(java.lang.Object, java.io.IOException)
   */
  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
    return FileVisitResult.CONTINUE;
  }

}
