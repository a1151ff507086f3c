/*
 * Checks that DefaultWebRunCollectionBuilderFactory creates builders only between one initialize
 * call and cleanUp. Its builders carry the configured command and pick the priority from the
 * request's premium flag. A second initialize is refused, like a builder requested before the
 * first one. The factory is cleaned up before its file storage.
 */
package org.meldevio.verifiercloud.client.run_builders.web;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Paths;

import org.junit.Assert;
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
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class DefaultWebRunCollectionBuilderFactoryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds a request with 10 s, 1 GB, 1 core, trunk head and one program file a.c, with every
   * other option absent or empty. The final flag marks it premium. With no options set, the
   * command holds only the tool and the program.
   */
  private static StartRunInformation request(boolean premium) {
    return new DummyStartRunInformation(LimitationsBuilder.from(TimeInterval.seconds(10))
        .setMemoryLimit(MemoryUnit.gigabyte(1)).setCoreLimit(1).build(), Optional.<String>absent(),
        ImmutableSet.<String>of(), Optional.<MemoryUnit>absent(), false, Optional.<String>absent(),
        Optional.<String>absent(), new SvnBranchHead("trunk"), Optional.<String>absent(),
        Optional.<String>absent(), Optional.<String>absent(), ImmutableMap.of(Paths.get("a.c"), "int x;"), premium);
  }

  @Test
  public void buildersGetTheConfiguredCommandAndPriorities() throws Exception {
    TmpDirClientFileStorage storage = new TmpDirClientFileStorage(tmp.getRoot().toPath(), new MemoryLogger());
    // The temporary-directory storage is initialized before use and cleaned up at the end.
    storage.initialize();
    // IDLE is passed for normal requests and HIGH for premium ones, as the priority assertions
    // below confirm.
    DefaultWebRunCollectionBuilderFactory factory = new DefaultWebRunCollectionBuilderFactory(storage,
        new DummyProgramFilesProvider(), new DummyGitManager(), new MemoryLogger(),
        ImmutableList.of("tool.sh"), SchedulingPriority.IDLE, SchedulingPriority.HIGH);
    try {
      factory.createWebRunCollectionBuilder(request(false));
      Assert.fail("builder before initialize");
    } catch (IllegalStateException expected) {
    }
    factory.initialize();

    RunCollection normal = factory.createWebRunCollectionBuilder(request(false)).createRunCollection();
    RunCollection premium = factory.createWebRunCollectionBuilder(request(true)).createRunCollection();
    // The configured command comes first and the program file name is appended last.
    Assert.assertEquals(ImmutableList.of("tool.sh", "a.c"), normal.getRuns().get(0).getCommand());
    Assert.assertEquals(SchedulingPriority.IDLE, normal.getPriority());
    Assert.assertEquals(SchedulingPriority.HIGH, premium.getPriority());

    try {
      factory.initialize();
      Assert.fail("second initialize");
    } catch (IllegalStateException expected) {
    }
    factory.cleanUp();
    storage.cleanup();
  }
}
