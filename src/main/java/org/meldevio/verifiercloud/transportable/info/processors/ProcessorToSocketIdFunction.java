/*
 * Guava function that extracts the socket id from a Processor, offered as one shared instance for
 * use in collection transforms.
 */
package org.meldevio.verifiercloud.transportable.info.processors;

import com.google.common.base.Function;

import javax.annotation.Nonnull;

public final class ProcessorToSocketIdFunction implements
    Function<Processor, Integer> {
  public static final ProcessorToSocketIdFunction INSTANCE = new ProcessorToSocketIdFunction();

  private ProcessorToSocketIdFunction() {
  }

  @Override
  public Integer apply(@Nonnull Processor input) {
    return input.getSocketId();
  }
}
