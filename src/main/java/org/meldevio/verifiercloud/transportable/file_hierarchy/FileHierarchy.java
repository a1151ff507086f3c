/*
 * Serializable collection of file entries that can be iterated without removal and that reports
 * its size.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy;

import com.google.common.collect.UnmodifiableIterator;

import java.io.Serializable;

public interface FileHierarchy extends Serializable, Iterable<FileAtRelativePath> {
  @Override
  UnmodifiableIterator<FileAtRelativePath> iterator();

  int size();
}
