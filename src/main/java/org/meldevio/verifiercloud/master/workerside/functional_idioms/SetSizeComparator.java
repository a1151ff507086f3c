package org.meldevio.verifiercloud.master.workerside.functional_idioms;

import java.util.Comparator;
import java.util.Set;

/**
 * Orders sets by their size, smallest first.
 */
public enum SetSizeComparator implements Comparator<Set<?>> {
  INSTANCE;

  @Override
  public int compare(Set<?> set1, Set<?> set2) {
    return Integer.compare(set1.size(), set2.size());
  }
}
