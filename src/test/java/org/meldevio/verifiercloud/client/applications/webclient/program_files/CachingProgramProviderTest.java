/*
 * Tests CachingProgramProvider, which builds a zip of the program files for an svn revision. Each
 * file's content is taken from the in-memory client storage when its hash is there and otherwise
 * from the master through getResultFile. Zips are cached per revision after the dummy git manager
 * resolves it, so a head and the explicit revision it resolves to give one build. The builds
 * counter, incremented by the wrapped files provider, shows how often files were gathered, and
 * masterHasFiles switches the master between answering and failing.
 */
package org.meldevio.verifiercloud.client.applications.webclient.program_files;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.DummyGitManager;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchAndRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchHead;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.files.in_memory.InMemoryClientFileStorage;
import org.meldevio.verifiercloud.client.network.DummyMasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.FileNotAvailableOnTheMaster;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileHierarchyBuilder;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

public class CachingProgramProviderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Files pushed here are found locally; any other hash has to come from the master.
   */
  private final InMemoryClientFileStorage storage = new InMemoryClientFileStorage();
  private int builds = 0;
  private boolean masterHasFiles = true;

  /**
   * While masterHasFiles is set, every hash yields "from master"; otherwise the request fails with
   * FileNotAvailableOnTheMaster.
   */
  private final DummyMasterConnection master = new DummyMasterConnection() {
    @Override
    public CheckedFuture<FileContent, FileNotAvailableOnTheMaster> getResultFile(HashCode fileHash) {
      return masterHasFiles ? Futures.immediateCheckedFuture(DefaultFileContent.fromString("from master"))
          : Futures.<FileContent, FileNotAvailableOnTheMaster>immediateFailedCheckedFuture(
              new FileNotAvailableOnTheMaster(fileHash));
    }
  };

  /**
   * Wraps DummyProgramFilesProvider with the given file list so that each gathering of program
   * files increments builds.
   */
  private CachingProgramProvider provider(final ImmutableList<FileAtRelativePath> files) {
    return new CachingProgramProvider(new DummyProgramFilesProvider(files) {
      @Override
      public TreeFileHierarchyBuilder getProgramFiles(SvnRevision revision) throws RunCollectionCreationException {
        builds++;
        return super.getProgramFiles(revision);
      }
    }, storage, master, new DummyGitManager(), new MemoryLogger());
  }

  /**
   * Writes the zip to a temporary file and opens it as a zip file system through a "jar:" URI to
   * read the two expected entries; a missing entry makes Files.readAllBytes throw and fails the
   * test.
   */
  private ImmutableMap<String, String> unzip(FileContent zip) throws Exception {
    Path file = tmp.getRoot().toPath().resolve("program.zip");
    zip.writeToPath(file);
    ImmutableMap.Builder<String, String> entries = ImmutableMap.builder();
    try (FileSystem zipFile = FileSystems.newFileSystem(URI.create("jar:" + file.toUri()), ImmutableMap.<String, Object>of())) {
      for (String name : new String[] {"cpa.sh", "lib/x.jar"}) {
        entries.put(name, new String(Files.readAllBytes(zipFile.getPath(name)), "UTF-8"));
      }
    }
    return entries.build();
  }

  @Test
  public void zipHoldsLocalAndMasterFilesAndIsBuiltOncePerRevision() throws Exception {
    Path script = tmp.newFile("cpa.sh").toPath();
    Files.write(script, "#!/bin/sh".getBytes("UTF-8"));
    // The hash pushFile returns lets the provider find cpa.sh locally, while HashCode.fromInt(3)
    // is not stored and must come from the master.
    HashCode scriptHash = storage.pushFile(script);
    CachingProgramProvider provider = provider(ImmutableList.<FileAtRelativePath>of(
        new DefaultFileAtRelativePath(scriptHash, "cpa.sh"),
        new DefaultFileAtRelativePath(HashCode.fromInt(3), "lib/x.jar")));

    FileContent zip = provider.getProgramAsZip(new SvnBranchHead("trunk"));
    Assert.assertEquals(ImmutableMap.of("cpa.sh", "#!/bin/sh", "lib/x.jar", "from master"), unzip(zip));
    // DummyGitManager resolves the head to trunk:19, so this is the same revision.
    Assert.assertEquals(zip, provider.getProgramAsZip(new SvnBranchAndRevision("trunk", 19)));
    // The head and trunk:19 shared one build.
    Assert.assertEquals(1, builds);
    // Revision 20 is a different cache key, so the files are gathered again.
    provider.getProgramAsZip(new SvnBranchAndRevision("trunk", 20));
    Assert.assertEquals(2, builds);
  }

  @Test(expected = ProgramNotAvailableException.class)
  public void fileMissingEverywhereMakesTheProgramUnavailable() throws Exception {
    // lib/x.jar is neither stored locally nor given by the master, which makes the whole program
    // unavailable.
    masterHasFiles = false;
    provider(ImmutableList.<FileAtRelativePath>of(new DefaultFileAtRelativePath(HashCode.fromInt(3), "lib/x.jar")))
        .getProgramAsZip(new SvnBranchHead("trunk"));
  }

  @Test(expected = RefNotFoundException.class)
  public void unknownRevisionIsPassedOn() throws Exception {
    // The files provider wraps a RefNotFoundException in RunCollectionCreationException; the
    // provider is expected to throw the RefNotFoundException itself.
    new CachingProgramProvider(new DummyProgramFilesProvider() {
      @Override
      public TreeFileHierarchyBuilder getProgramFiles(SvnRevision revision) throws RunCollectionCreationException {
        throw new RunCollectionCreationException(new RefNotFoundException("no " + revision));
      }
    }, storage, master, new DummyGitManager(), new MemoryLogger()).getProgramAsZip(new SvnBranchHead("gone"));
  }
}
