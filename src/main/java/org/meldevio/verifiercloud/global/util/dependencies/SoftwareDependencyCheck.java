/*
 * Extends registration with a query for unavailable registered programs.
 */
package org.meldevio.verifiercloud.global.util.dependencies;

import java.util.Collection;

public interface SoftwareDependencyCheck extends SoftwareDependencyRegistry {

  Collection<String> determineMissingPrograms();
}
