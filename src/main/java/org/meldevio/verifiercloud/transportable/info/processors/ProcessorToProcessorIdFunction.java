/*
 * Guava function that extracts the logical processor id from a Processor, offered as one shared
 * instance for use in collection transforms.
 */
package org.meldevio.verifiercloud.transportable.info.processors;

import com.google.common.base.Function;

import javax.annotation.Nonnull;

public final class ProcessorToProcessorIdFunction implements
    Function<Processor, Integer> {
  public static final ProcessorToProcessorIdFunction INSTANCE = new ProcessorToProcessorIdFunction();

  private ProcessorToProcessorIdFunction() {
  }

  @Override
  public Integer apply(@Nonnull Processor input) {
    return input.getProcessorId();
  }
}
