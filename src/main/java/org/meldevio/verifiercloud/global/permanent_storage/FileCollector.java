/*
 * Gathers the paths of regular files as a Files.walkFileTree visitor; getFiles returns everything
 * collected so far and can be called again.
 */
package org.meldevio.verifiercloud.global.permanent_storage;

import com.google.common.collect.ImmutableList;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Collects every regular file of the walked tree.
 */
class FileCollector extends SimpleFileVisitor<Path> {

  private final ImmutableList.Builder<Path> files = ImmutableList.builder();

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
    // Symbolic links and other non-regular entries reach visitFile too and are left out here.
    if (attrs.isRegularFile()) {
      files.add(file);
    }
    return FileVisitResult.CONTINUE;
  }

  public ImmutableList<Path> getFiles() {
    return files.build();
  }
}
