package org.meldevio.verifiercloud.master.info;

import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;

/**
 * An interface for classes which provide information about the master.
 */
public interface MasterInformationProvider {

  /**
   * Collect master summary information and return them.
   *
   * @return master summary
   */
  MasterSummary collectMasterSummary();


}
