/*
 * Serializable relative path that reports whether it is the working directory or a child, and
 * redeclares toString, equals and hashCode.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy;

import java.io.Serializable;

public interface RelativePath extends Serializable {

  boolean isWorkingDirectory();

  boolean isChild();

  String getRelativePath();

  @Override
  String toString();

  @Override
  boolean equals(Object other);

  @Override
  int hashCode();
}
