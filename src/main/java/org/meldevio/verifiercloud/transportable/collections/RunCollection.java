package org.meldevio.verifiercloud.transportable.collections;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;

import java.io.Serializable;

import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;

/**
 * Interface that all collections of runs need to implement.
 */
public interface RunCollection extends Serializable {

  /**
   * Provides the runs that are contained in this run collection.
   */
  ImmutableList<Run> getRuns();

  /**
   * Provides all file hashes of files that are required by the runs of this collection.
   */
  ImmutableSet<HashCode> getAllRequiredFileHashes();


  /**
   * Provides the requirements that running the given runs will
   * have on the system.
   */
  Requirements getRequirements();

  /**
   *  Determines the scheduling priority that will be assigned
   *  when the associated tasks are put into the task list for the first time.
   */
  SchedulingPriority getPriority();

  /**
   * A friendly name for this RunCollection.
   */
  String getName();

  /**
   * The user who added this run collection, if present.
   */
  Optional<String> getUserName();

  /**
   * An ID that uniquely identifies this run collection
   * in the scope of the whole system.
   */
  String getId();
}
