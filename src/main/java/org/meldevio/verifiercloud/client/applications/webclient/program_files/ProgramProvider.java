package org.meldevio.verifiercloud.client.applications.webclient.program_files;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

/**
 * Supplies a tool as a zip for a given svn revision. Callers must handle both declared exceptions,
 * not just ProgramNotAvailableException.
 */
public interface ProgramProvider
{
  /**
   * Get a program as {@link FileContent} in zip format for the specified svn revision.
   * Throws a {@link ProgramNotAvailableException} if the program could not be obtained.
   */
  FileContent getProgramAsZip(SvnRevision svnInformation) throws ProgramNotAvailableException,RefNotFoundException;

}
