/*
 * Returns one fixed FileContent as the program zip for any revision, ignoring the revision and
 * never throwing; by default this is an empty file content.
 */
package org.meldevio.verifiercloud.client.applications.webclient.program_files;

import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.transportable.filecontent.EmptyFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

/**
 * Program provider which always returns the same file.
 */
public class DummyProgramProvider implements ProgramProvider {

  private final FileContent program;


  public DummyProgramProvider() {
    this.program = new EmptyFileContent();
  }


  public DummyProgramProvider(FileContent program) {
    this.program = program;
  }


  @Override
  public FileContent getProgramAsZip(SvnRevision revision) throws ProgramNotAvailableException {
    // The same instance goes back on every call, so all callers share it.
    return this.program;
  }

}
