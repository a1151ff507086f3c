/*
 * Contract for producing view models for the runs page, one run's state and the help page from the
 * request's URI information; only the run state model can fail on summary retrieval.
 */
package org.meldevio.verifiercloud.client.applications.webclient.model;

import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.UriInfo;

import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;

public interface ModelGenerator {

  public Map<String, Object> getRunsModel(UriInfo request);
  public Map<String, Object> getRunStateModel(UriInfo request, UUID runID)
      throws MasterSummaryNotRetrievableException;
  public Map<String, Object> getHelpModel(UriInfo request);

}
