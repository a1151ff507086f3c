/*
 * Orders processors by core id only, ignoring socket and processor id; processors sharing a core
 * id compare equal.
 */
package org.meldevio.verifiercloud.transportable.info.processors;

import java.util.Comparator;

public class CoreComparator implements Comparator<Processor> {
  public static final CoreComparator INSTANCE = new CoreComparator();

  private CoreComparator(){}

  @Override
  public int compare(Processor p1, Processor p2) {
    return p1.getCoreId() - p2.getCoreId();
  }
}
