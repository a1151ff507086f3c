/*
 * Declares the external programs the application needs, singly or as a collection.
 */
package org.meldevio.verifiercloud.global.util.dependencies;

import java.util.Collection;

public interface SoftwareDependencyRegistry {

  void requireProgram(String programName);

  void requirePrograms(Collection<String> programs);

}
