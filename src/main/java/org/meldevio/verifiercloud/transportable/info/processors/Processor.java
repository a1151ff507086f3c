package org.meldevio.verifiercloud.transportable.info.processors;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.concurrent.Immutable;

/**
 * Encapsulates the id of a processor, processor core and processor socket.
 * Considers the Linux cpuinfo file format:
 * <code>
 * processor   : 3
 * vendor_id   : GenuineIntel
 * cpu family  : 6
 * model       : 42
 * model name  : Intel(R) Core(TM) i7-2640M CPU @ 2.80GHz
 * stepping    : 1
 * microcode   : 0x10
 * cpu MHz     : 2800.109
 * cache size  : 4096 KB
 * physical id : 0
 * siblings    : 4
 * core id     : 1
 * cpu cores   : 2
 * </code>
 */
@Immutable
public class Processor implements Serializable, Comparable<Processor> {
  private static final long serialVersionUID = 4604136697029846580L;

  /**
   * Bit layout of the packed value: bits 0-15 hold the processor id, bits 16-23 the core id and
   * bits 24-31 the socket id.
   */
  private final static int PROCESSOR_MASK = 0x0000FFFF;
  private final static int CORE_MASK    = 0x00FF0000;
  private final static int SOCKET_MASK  = 0xFF000000;

  private final int processor;

  /**
   * Create an object that encapsulates the id of a processor, processor core
   * and processor socket.
   * @param processorId the processor id: must fit into {@value #PROCESSOR_MASK}
   * @param coreId the core id: must be between 0 and 255
   * @param socketId the socket id: must be between 0 and 255
   */
  public Processor(final int processorId,
             final int coreId,
             final int socketId) {
    // Use an (int) representation to use less memory
    // Check sizes and create representation
    // Processor id is primary identifier:
    Preconditions.checkArgument((processorId & PROCESSOR_MASK) == processorId, "ProcessorId unexpected: %s", processorId);
    Preconditions.checkArgument(coreId >= 0);
    // Arbitrary limits for core and socket id
    Preconditions.checkArgument(coreId <= 255);
    Preconditions.checkArgument(socketId >= 0);
    Preconditions.checkArgument(socketId <= 255);

    // There is no meaningful default value, the given system resources are reported
    // by the operating system
    this.processor = processorId | (coreId << 16) | (socketId << 24);
  }

  /**
   * Returns an identifier that uniquely identified a logical processor unit of a computer.
   * @return unique processor identifier
   */
  public int getProcessorId() {
    return processor & PROCESSOR_MASK;
  }

  /**
   * Returns an identifier of the core the logical processor unit belongs to.
   * The core id is zero-based and one core can have more than one processor unit (Hyper-threading).
   * Value can range from 0 to (number of cores - 1).
   * @return unique core identifier
   */
  public int getCoreId() {
    return (processor & CORE_MASK) >> 16;
  }

  /**
   * Returns an identifier of the socket the logical processor unit belongs to.
   * The socket identifier is zero-based and one socket can have more than one core.
   * @return The socket id
   */
  public int getSocketId() {
    return (processor & SOCKET_MASK) >>> 24;
  }

  @Override
  public boolean equals(final Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof Processor)) {
      return false;
    }

    Processor that = (Processor) other;
    // Equality compares the packed value, so processor, core and socket ids must all match.
    return this.processor == that.processor;
  }

  @Override
  public int hashCode() {
    // The packed value is the hash, which is consistent with equals.
    return processor;
  }

  @Override
  public String toString() {
    return String.format("processor: %d; core id: %d; socket id: %d", getProcessorId(), getCoreId(), getSocketId());
  }

  // Compare the int representation so that sorting groups processors by socket and core
	@Override
	public int compareTo(Processor o) {
    return Integer.compare(processor, o.processor);
  }
}
