/*
 * Tests DefaultWebClientAPI against a DummyMasterConnection. Each test builds the API through
 * api(master), which also sets the shared runStates and api fields, then calls initialize and
 * waits for the dummy master to report a connection before submitting runs. The tests check the
 * call order the API needs (startTool before initialize throws IllegalStateException), that
 * rejected requests never reach the master, how a lost connection or a refused authentication
 * affects the reload counter, and what getVcloudInfo does when the master cannot be reached.
 * cleanUp after each test releases whatever the last built API holds.
 */
package org.meldevio.verifiercloud.client.applications.webclient.api;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URI;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.validation.ValidationException;
import javax.ws.rs.ServiceUnavailableException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.client.applications.webclient.exception_handling.DummyWebAppReloader;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.DummyGitManager;
import org.meldevio.verifiercloud.client.applications.webclient.info.DummyMasterInformationProvider;
import org.meldevio.verifiercloud.client.applications.webclient.model.DefaultModelGenerator;
import org.meldevio.verifiercloud.client.applications.webclient.model.run_state.DefaultRunStatesProvider;
import org.meldevio.verifiercloud.client.applications.webclient.model.run_state.RunStates;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.DummyProgramFilesProvider;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.DummyProgramProvider;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.DummyStartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchHead;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevisionPattern;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.validation.DefaultStartRunInformationValidator;
import org.meldevio.verifiercloud.client.files.in_tmp_dir.TmpDirClientFileStorage;
import org.meldevio.verifiercloud.client.network.ClientAuthorizationState;
import org.meldevio.verifiercloud.client.network.DummyMasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.AuthenticationFailedException;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;
import org.meldevio.verifiercloud.client.run_builders.web.DefaultWebRunCollectionBuilderFactory;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.util.system.DummySystemInformationProvider;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class DefaultWebClientAPITest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One reloader per test instance; its reload counter is how the tests see whether
   * onConnectionLost made the web client reload.
   */
  private final DummyWebAppReloader reloader = new DummyWebAppReloader();
  /**
   * Assigned by api(...) and read by the tests; the API gets this same object, so a run it submits
   * shows up in getKnownRuns here.
   */
  private RunStates runStates;
  /**
   * Stays null if a test fails before api(...) runs, which is why cleanUp checks it.
   */
  private DefaultWebClientAPI api;

  /**
   * Wires real model, validator and run-builder classes around dummies, with file storage in the
   * temporary folder, trunk head as the only revision pattern and a single limitation named "low"
   * with one core. The same revisions set and "^[a-z]+$" pattern go to both the model generator
   * and the validator, so the page offers only what the validator accepts.
   */
  private DefaultWebClientAPI api(DummyMasterConnection master) throws Exception {
    TmpDirClientFileStorage storage = new TmpDirClientFileStorage(tmp.getRoot().toPath(), new MemoryLogger());
    // The storage is initialized before the run-builder factory receives it.
    storage.initialize();
    ImmutableSet<SvnRevisionPattern> revisions = ImmutableSet.<SvnRevisionPattern>of(new SvnBranchHead("trunk"));
    ImmutableMap<String, Limitations> limitations = ImmutableMap.of("low", limits(1));
    // RunStates asks the same master for run states through DefaultRunStatesProvider and starts
    // from an empty map and an empty set.
    runStates = new RunStates(TimeInterval.seconds(5), new DefaultRunStatesProvider(master),
        ImmutableMap.<UUID, String>of(), ImmutableSet.<UUID>of());
    api = new DefaultWebClientAPI(new MemoryLogger(),
        new DefaultModelGenerator(runStates, 2, MemoryUnit.gigabyte(2), TimeInterval.minutes(1), limitations,
            "^[a-z]+$", revisions, Optional.<URI>absent(), Optional.<URI>absent()),
        new DummyMasterInformationProvider(),
        new DummySystemInformationProvider(ImmutableList.<Processor>of(), MemoryUnit.gigabyte(1)), master,
        reloader, new DummyGitManager(),
        new DefaultStartRunInformationValidator(TimeInterval.minutes(1), MemoryUnit.gigabyte(2), 2, revisions,
            ImmutableSet.of("config"), "^[a-z]+$", new MemoryLogger()),
        new DefaultWebRunCollectionBuilderFactory(storage, new DummyProgramFilesProvider(), new DummyGitManager(),
            new MemoryLogger(), ImmutableList.of("cpa.sh"), SchedulingPriority.IDLE, SchedulingPriority.LOW),
        new DummyProgramProvider(DefaultFileContent.fromString("tool zip")), runStates, limitations,
        Optional.<URI>absent(), Optional.of("webclient"));
    return api;
  }

  /**
   * 30 s time limit, 1 GB memory and the given core count; it serves both as the "low" limitation
   * and as the limits of each request.
   */
  private static Limitations limits(int cores) {
    return LimitationsBuilder.from(TimeInterval.seconds(30)).setMemoryLimit(MemoryUnit.gigabyte(1))
        .setCoreLimit(cores).build();
  }

  /**
   * A request for trunk head with one source file a.c. The tests expect request(1) to be accepted
   * and request(3) to be rejected with a ValidationException.
   */
  private static StartRunInformation request(int cores) {
    return new DummyStartRunInformation(limits(cores), Optional.<String>absent(), ImmutableSet.<String>of(),
        Optional.<MemoryUnit>absent(), false, Optional.<String>absent(), Optional.<String>absent(),
        new SvnBranchHead("trunk"), Optional.<String>absent(), Optional.<String>absent(),
        Optional.<String>absent(), ImmutableMap.of(Paths.get("a.c"), "int main() {}"), false);
  }

  /**
   * Polls at most 100 times with 50 ms between checks, about 5 s in all; the final assertion makes
   * a connection that never comes fail here instead of in a later, less clear step.
   */
  private static void awaitConnection(DummyMasterConnection master) throws InterruptedException {
    for (int i = 0; i < 100 && !master.isConnected(); i++) {
      Thread.sleep(50);
    }
    Assert.assertTrue(master.isConnected());
  }

  @After
  public void cleanUp() throws Exception {
    if (api != null) {
      api.cleanUp();
    }
  }

  @Test
  public void submittedRunIsTrackedUntilRemoved() throws Exception {
    DummyMasterConnection master = new DummyMasterConnection();
    api(master);
    // startTool before initialize must throw IllegalStateException, so initialize is a
    // precondition for submitting runs.
    try {
      api.startTool(request(1));
      Assert.fail("not initialized");
    } catch (IllegalStateException expected) {
    }
    api.initialize();
    awaitConnection(master);

    // After initialization one submission reaches the master and the returned id appears among the
    // run states' known runs.
    UUID id = api.startTool(request(1));
    Assert.assertEquals(1, master.getRunCollectionSubmissionCounter());
    Assert.assertTrue(runStates.getKnownRuns().containsKey(id));
    // The master's summary does not list the run's collection any more, so it counts as finished.
    Assert.assertEquals(RunState.FINISHED, api.getRunState(id));
    // Both values come straight from the dummies: the master information constant and the "tool
    // zip" content given to DummyProgramProvider.
    Assert.assertEquals(DummyMasterInformationProvider.MASTER_INFORMATION, api.getVcloudInfo());
    Assert.assertEquals("tool zip", api.getTool(new SvnBranchHead("trunk")).getContent());

    // The first removal succeeds; repeating it with the same id throws RequestFailureException, so
    // removal is not idempotent.
    api.removeRun(id);
    try {
      api.removeRun(id);
      Assert.fail("removed twice");
    } catch (RequestFailureException expected) {
    }
  }

  @Test
  public void invalidRequestIsNotSubmitted() throws Exception {
    DummyMasterConnection master = new DummyMasterConnection();
    api(master).initialize();
    awaitConnection(master);
    // request(3) fails validation before anything is sent, so the submission counter stays at 0.
    try {
      api.startTool(request(3));
      Assert.fail();
    } catch (ValidationException expected) {
    }
    Assert.assertEquals(0, master.getRunCollectionSubmissionCounter());

    // A lost connection reloads the web client.
    api.onConnectionLost();
    Assert.assertEquals(1, reloader.getReloadCounter());
    Assert.assertFalse(master.isConnected());
  }

  /**
   * The master answers every authentication with UNAUTHORIZED. The test expects the API to end the
   * connection within 5 s, counted by the latch, but not to reload the web client.
   */
  @Test
  public void refusedAuthenticationIsRetriedWithoutReload() throws Exception {
    final CountDownLatch dropped = new CountDownLatch(1);
    api(new DummyMasterConnection() {
      @Override
      public CheckedFuture<ClientAuthorizationState, AuthenticationFailedException> authenticate(
          ClientAccessLevel desiredLevel, String username) {
        return Futures.immediateCheckedFuture(ClientAuthorizationState.UNAUTHORIZED);
      }

      @Override
      public void disconnectAndDisable() {
        // Read before super.disconnectAndDisable() changes it, so only the end of a live
        // connection is passed to onConnectionLost and the latch.
        boolean wasConnected = isConnected();
        super.disconnectAndDisable();
        // A real connection reports its end to the handler.
        if (wasConnected) {
          // api is already assigned when this runs, because api(...) sets the field before
          // initialize is called on its result.
          api.onConnectionLost();
          dropped.countDown();
        }
      }
    }).initialize();
    Assert.assertTrue(dropped.await(5, TimeUnit.SECONDS));
    Assert.assertEquals(0, reloader.getReloadCounter());
  }

  /**
   * connect resolves to DISCONNECTED, and getVcloudInfo is then expected to throw
   * ServiceUnavailableException.
   */
  @Test(expected = ServiceUnavailableException.class)
  public void unreachableMasterMakesTheServiceUnavailable() throws Exception {
    api(new DummyMasterConnection() {
      @Override
      public ListenableFuture<ClientAuthorizationState> connect() {
        return Futures.immediateFuture(ClientAuthorizationState.DISCONNECTED);
      }
    }).initialize();
    api.getVcloudInfo();
  }
}
