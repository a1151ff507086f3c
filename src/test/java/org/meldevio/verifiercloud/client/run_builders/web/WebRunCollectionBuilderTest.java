/*
 * Checks how WebRunCollectionBuilder turns a web start request into a run collection. Request
 * options become command flags in a fixed order after the configured prefix, with the program file
 * last. Optional texts become files stored in the client storage and referenced with -spec. The
 * request's limitations become the collection's requirements, and the premium flag picks the
 * priority. Each test gets its own storage in a fresh temporary folder.
 */
package org.meldevio.verifiercloud.client.run_builders.web;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;

import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.DummyGitManager;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.DummyProgramFilesProvider;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.DummyStartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchHead;
import org.meldevio.verifiercloud.client.files.in_tmp_dir.TmpDirClientFileStorage;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class WebRunCollectionBuilderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private TmpDirClientFileStorage storage;
  /**
   * Supplies 5 minutes, 2 GB and 2 cores. The collection's processor and memory requirements come
   * from these values.
   */
  private static final Limitations LIMITS = LimitationsBuilder.from(TimeInterval.minutes(5))
      .setMemoryLimit(MemoryUnit.gigabyte(2)).setCoreLimit(2).build();

  @Before
  public void startStorage() throws Exception {
    storage = new TmpDirClientFileStorage(tmp.getRoot().toPath(), new MemoryLogger());
    storage.initialize();
  }

  @After
  public void stopStorage() throws Exception {
    storage.cleanup();
  }

  /**
   * The builder gets "scripts/cpa.sh -secureMode" as its prefix, IDLE for normal and LOW for
   * premium requests, and a provider supplying cpachecker.jar. That jar's hash is never put into
   * storage, which is why the file check below exempts it.
   */
  private RunCollection build(StartRunInformation request) throws Exception {
    return new WebRunCollectionBuilder(request, ImmutableList.of("scripts/cpa.sh", "-secureMode"),
        SchedulingPriority.IDLE, SchedulingPriority.LOW,
        new DummyProgramFilesProvider(ImmutableList.<FileAtRelativePath>of(
            new DefaultFileAtRelativePath(HashCode.fromInt(1), "cpachecker.jar"))),
        new DummyGitManager(), storage, new MemoryLogger()).createRunCollection();
  }

  /**
   * With full, the request also names a CPU model, one property, a 1 GB heap, a configuration and
   * a spec, sets the boolean option, and is premium. The same text fills three optional slots, and
   * each slot becomes its own spec file.
   */
  private static StartRunInformation request(Limitations limitations, Optional<String> text, boolean full) {
    return new DummyStartRunInformation(limitations, full ? Optional.of("Xeon") : Optional.<String>absent(),
        full ? ImmutableSet.of("cpa.arg.export=false") : ImmutableSet.<String>of(),
        full ? Optional.of(MemoryUnit.gigabyte(1)) : Optional.<MemoryUnit>absent(), full,
        full ? Optional.of("predicateAnalysis") : Optional.<String>absent(),
        full ? Optional.of("sv-comp") : Optional.<String>absent(), new SvnBranchHead("trunk"), text, text, text,
        ImmutableMap.of(Paths.get("test.c"), "int main() {}"), full);
  }

  @Test
  public void everyPartOfTheRequestReachesTheRun() throws Exception {
    RunCollection collection = build(request(LIMITS, Optional.of("CHECK( init(main()), LTL(G ! call(f())) )"), true));
    Run run = collection.getRuns().get(0);

    // Flag order: prefix, then -setprop with the property, then three -spec entries for the text
    // files, then -spec sv-comp and -predicateAnalysis. Next comes -heap with 1 GB written as
    // 1000000000 bytes, then -disable-java-assertions, and the program last.
    Assert.assertEquals(ImmutableList.of("scripts/cpa.sh", "-secureMode", "-setprop", "cpa.arg.export=false",
        "-spec", "VCLOUD_CLIENT_SPEC_FILE.spc", "-spec", "VCLOUD_CLIENT_PROP_FILE.prp",
        "-spec", "VCLOUD_CLIENT_ERROR_WITNESS_FILE.graphml", "-spec", "sv-comp", "-predicateAnalysis",
        "-heap", "1000000000", "-disable-java-assertions", "test.c"), run.getCommand());
    Set<String> files = new TreeSet<>();
    for (FileAtRelativePath file : run.getFileHierarchy()) {
      files.add(file.getRelativePathString());
      // Every file except the provider's jar was written into the client storage.
      Assert.assertTrue(file.toString(), file.getRelativePathString().equals("cpachecker.jar")
          || storage.isFileKnown(file.getFileHash()));
    }
    Assert.assertEquals(ImmutableSet.of("cpachecker.jar", "VCLOUD_CLIENT_SPEC_FILE.spc", "VCLOUD_CLIENT_PROP_FILE.prp",
        "VCLOUD_CLIENT_ERROR_WITNESS_FILE.graphml", "test.c"), files);
    // DummyGitManager resolves every head to revision 19.
    Assert.assertEquals(Optional.of("CPAchecker trunk:19"), run.getOptionalDescription());
    // A premium request gets LOW, the second priority given to the builder.
    Assert.assertEquals(SchedulingPriority.LOW, collection.getPriority());
    // Two cores in the limitations become two required processors, and the 2 GB limit becomes the
    // memory requirement.
    Assert.assertEquals(2, collection.getRequirements().getProcessorRequirements());
    Assert.assertEquals(Optional.of(MemoryUnit.gigabyte(2)), collection.getRequirements().getMemoryRequirements());
    Assert.assertEquals(ImmutableList.of("Xeon"), collection.getRequirements().getCPURequirements());
  }

  @Test
  public void plainRequestGetsToolAndProgramOnly() throws Exception {
    // Without texts or options the command is just the prefix plus the program file.
    RunCollection collection = build(request(LIMITS, Optional.<String>absent(), false));
    Assert.assertEquals(ImmutableList.of("scripts/cpa.sh", "-secureMode", "test.c"),
        collection.getRuns().get(0).getCommand());
    Assert.assertEquals(SchedulingPriority.IDLE, collection.getPriority());
    // Even a plain request asks for cgroups.
    Assert.assertTrue(collection.getRequirements().requireCgroups());
  }

  /**
   * A limitation without a memory limit is refused with IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void requestWithoutMemoryLimitIsRefused() throws Exception {
    build(request(LimitationsBuilder.from(TimeInterval.minutes(5)).setCoreLimit(2).build(),
        Optional.<String>absent(), false));
  }
}
