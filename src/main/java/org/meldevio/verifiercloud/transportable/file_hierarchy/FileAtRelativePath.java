/*
 * Describes a file placed at a relative path, identified by its content hash and executable flag,
 * and serializable for transport.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy;

import com.google.common.hash.HashCode;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;

public interface FileAtRelativePath extends Serializable {

  Path SUPER_DIRECTORY = Paths.get("..");

  String getRelativePathString();

  RelativePath getRelativePath();

  HashCode getFileHash();

  boolean isExecutable();
}
