package org.meldevio.verifiercloud.client.applications.webclient.api;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.model.ModelGenerator;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.ProgramNotAvailableException;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;
import org.meldevio.verifiercloud.client.network.exceptions.RunSubmissionFailureException;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;

/**
 * Operations of the web client: submitting tool runs, tracking, removing and fetching their
 * results, serving tool sources and reporting master information. Runs are identified by the UUID
 * that startTool returns; removeRun, getResult and getRunState take that same id. Methods that
 * talk to the master can fail when it is unreachable, which the declared exceptions report.
 */
public interface WebClientAPI {

  /**
   * Returns the logger of the web client.
   *
   * @return The logger.
   */
  Logger getLogger();

  /**
   * Returns the model generator of the web client.
   */
  ModelGenerator getModelGenerator();

  /**
   * Returns the pre defined limitations.
   *
   * @return The pre defined limitations.
   */
  ImmutableMap<String, Limitations> getPreDefinedLimitations();

  /**
   * @return The configured base path (without api suffix).
   */
  Optional<URI> getConfiguredBasePath();

  /**
   * Starts the desired tool run.
   *
   * @param startRunInformation
   *          A container holding information that is needed for starting a
   *          run.
   * @return The run id of the scheduled run.
   * @throws RunSubmissionFailureException
   *           If the run could not be scheduled on the master.
   * @throws RunCollectionCreationException
   *           If the run collection could not be created successfully.
   * @throws RefNotFoundException
   *           If the desired tool version could not be loaded.
   */
  UUID startTool(final StartRunInformation startRunInformation)
      throws RunSubmissionFailureException, RunCollectionCreationException,
      RefNotFoundException;

  /**
   * Removes a run.
   * @param runId The run id of a run to remove.
   * @throws RequestFailureException If a request failed. This may be an indicator
   * for an connection failure.
   * @throws MasterSummaryNotRetrievableException If the master summary
   * could not be loaded.
   */
  void removeRun(final UUID runId)
      throws RequestFailureException, MasterSummaryNotRetrievableException;

  /**
   * Returns a ZIP-archive containing all results from a run.
   *
   * @param id
   *          The run id identifying a run.
   * @return The content of the result ZIP file.
   * @throws TimeoutException
   *           If the connection timed out.
   * @throws RequestFailureException
   *           If a request failed. This may be an indicator for a connection
   *           loss.
   */
  FileContent getResult(final UUID id)
      throws TimeoutException, RequestFailureException;

  /**
   * Returns state information about a given run.
   *
   * @param id
   *          The run id identifying a run.
   * @return The run state.
   * @throws MasterSummaryNotRetrievableException
   *           If the summary could not be retrieved from the master.
   */
  RunState getRunState(final UUID id)
      throws MasterSummaryNotRetrievableException;

  /**
   * Get summary information of the VerifierCloud as a HTML string.
   *
   * @return An HTML document as a string containing a result summary.
   */
  String getVcloudInfo() throws MasterSummaryNotRetrievableException;

  /**
   * Fetches new revisions.
   */
  void updateRepository();

  /**
   * Returns an archive containing the sources of the selected tool revision.
   *
   * @param svnRevision
   *          The revision corresponding to a benchmark runs.
   * @return The content of the ZIP-archive.
   * @throws RefNotFoundException
   *           If the provided revision does not exist in the repository.
   * @throws ProgramNotAvailableException
   *           If the requested program does not exist under the provided
   *           revision.
   */
  FileContent getTool(final SvnRevision svnRevision)
      throws RefNotFoundException, ProgramNotAvailableException;
}
