package org.meldevio.verifiercloud.transportable.info.worker;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;

import javax.annotation.concurrent.Immutable;

/**
 * Fractions of an interval, each in [0, 1], plus the load data gathered over the same interval.
 */
@Immutable
public class WorkerStatistic implements Serializable {


  private static final long serialVersionUID = -8584099688382894395L;
  /**
   * Holds the average sum of all used CPUs divided by the time interval.
   */
  private final double overallLoad;

  /**
   * Represents the time the worker is occupied by a user divided by time interval.
   */
  private final double relativeUserOccupiedTime;

  /**
   * Represents the time the worker is idle divided by the time interval.
   */
  private final double relativeIdleTime;

  /**
   * Represents interval load data collected on worker side since last successful check-in.
   */
  private final LoadData cloudLoadData;

  public WorkerStatistic(final double overallLoad, final double relativeUserOccupiedTime,
      final double relativeIdleTime, final LoadData cloudLoadData) {
    // Bounds are inclusive. NaN fails every comparison and is rejected too. E.g. 30 minutes
    // occupied in a 60-minute interval gives 0.5.
    checkArgument(overallLoad >= 0 && overallLoad <= 1);
    checkArgument(relativeUserOccupiedTime >= 0 && relativeUserOccupiedTime <= 1);
    checkArgument(relativeIdleTime >= 0 && relativeIdleTime <= 1);
    this.overallLoad = overallLoad;
    this.relativeUserOccupiedTime = relativeUserOccupiedTime;
    this.relativeIdleTime = relativeIdleTime;
    this.cloudLoadData = checkNotNull(cloudLoadData);
  }

  public double getOverallLoad() {
    return overallLoad;
  }

  public double getRelativeUserOccupiedTime() {
    return relativeUserOccupiedTime;
  }

  public double getRelativeIdleTime() {
    return relativeIdleTime;
  }

  public LoadData getCloudLoadData() {
    return cloudLoadData;
  }
}
