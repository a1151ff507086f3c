/*
 * Holds abstract JUnit tests that any WorkerDispatcher implementation can reuse. A subclass
 * supplies the dispatcher through getInstance, which setUp calls before each test, and tearDown
 * stops it afterwards. Each test first calls start with an initial host list, then adds or removes
 * hosts, and checks availableHosts as a set, so the order of the returned collection does not
 * matter. Together the tests check that start registers its initial hosts, that adding the same
 * hostname twice leaves one host, that removal drops a host, and that adding null fails.
 */
package org.meldevio.verifiercloud.master.workerside.bootstrapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation.WorkerStartInformationBuilder;

public abstract class WorkerDispatcherTestBase {

  private WorkerDispatcher workerDispatcher;

  /**
   * Called once per test from setUp, and each dispatcher it returns is stopped in tearDown.
   */
  public abstract WorkerDispatcher getInstance();

  @Before
  public void setUp() throws Exception {
    this.workerDispatcher = getInstance();
  }

  @After
  public void tearDown() throws Exception {
    // Runs after every test, including failing ones and testAddNull after its expected exception,
    // so each started dispatcher is stopped.
    workerDispatcher.stop();
  }

  @Test
  public void testAddOneHost() {
    // setup
    workerDispatcher.start(Lists.<WorkerStartInformation>newArrayList());
    String hostname = "host";

    // act one
    WorkerStartInformation workerStartInfo =
        WorkerStartInformationBuilder.forHost(hostname).build();
    workerDispatcher.addHost(workerStartInfo);

    // act two
    Collection<String> hosts = workerDispatcher.availableHosts();

    // assert
    Set<String> returnedHosts = Sets.newHashSet(hosts);
    Set<String> initialHosts = Sets.newHashSet(hostname);
    // Comparing as sets ignores whatever order availableHosts returns.
    assertEquals(returnedHosts, initialHosts);
  }

  @Test
  public void testAddTwice() {
    // setup
    workerDispatcher.start(Lists.<WorkerStartInformation>newArrayList());
    String hostname = "host";

    // act one
    WorkerStartInformation workerStartInfo1 =
        WorkerStartInformationBuilder.forHost(hostname).build();
    workerDispatcher.addHost(workerStartInfo1);

    // act two
    WorkerStartInformation workerStartInfo2 =
        WorkerStartInformationBuilder.forHost(hostname).enableUserLoginCheck().build();
    // The second info differs from the first only by the user login check but has the same
    // hostname, so the test expects hosts to be keyed by hostname.
    workerDispatcher.addHost(workerStartInfo2);

    // act three
    Collection<String> hosts = workerDispatcher.availableHosts();

    // assert
    Set<String> returnedHosts = Sets.newHashSet(hosts);
    Set<String> uniqueHosts = Sets.newHashSet(hostname);
    // Only the single hostname is expected after both adds.
    assertEquals(uniqueHosts, returnedHosts);
  }

  @Test
  public void testAddRemove() {
    // setup
    workerDispatcher.start(Lists.<WorkerStartInformation>newArrayList());
    String hostname = "host";
    WorkerStartInformation workerStartInfo =
        WorkerStartInformationBuilder.forHost(hostname).build();
    // The host is added after an empty start, so the removal below acts on a host from addHost.
    workerDispatcher.addHost(workerStartInfo);

    // act one
    workerDispatcher.removeAvailableHost(hostname);

    // act two
    Collection<String> hosts = workerDispatcher.availableHosts();

    // assert
    assertTrue(hosts.isEmpty());
  }

  @Test
  public void testStart() {
    // setup
    String initialHost1 = "foo";
    String initialHost2 = "bar";

    List<WorkerStartInformation> initialWorkers =
        Lists.newArrayList(
            WorkerStartInformationBuilder.forHost(initialHost1).build(),
            WorkerStartInformationBuilder.forHost(initialHost2).build());

    // act one
    workerDispatcher.start(initialWorkers);

    // act two
    Collection<String> hosts = workerDispatcher.availableHosts();

    // assert
    Set<String> returnedHosts = Sets.newHashSet(hosts);
    Set<String> initialHosts = Sets.newHashSet(initialHost1, initialHost2);
    assertEquals(initialHosts, returnedHosts);
  }

  @Test
  public void testRemove() {
    // setup
    String initialHost1 = "foo";
    String initialHost2 = "bar";

    List<WorkerStartInformation> initialWorkers =
        Lists.newArrayList(
            WorkerStartInformationBuilder.forHost(initialHost1).build(),
            WorkerStartInformationBuilder.forHost(initialHost2).build());
    // Both hosts here come from start rather than addHost, so the removal is checked against hosts
    // that start registered.
    workerDispatcher.start(initialWorkers);

    // act one
    workerDispatcher.removeAvailableHost(initialHost2);

    // act two
    Collection<String> hosts = workerDispatcher.availableHosts();

    // assert
    Set<String> returnedHosts = Sets.newHashSet(hosts);
    Set<String> expectedHosts = Sets.newHashSet(initialHost1);
    // Removing one of two hosts must leave the other one untouched.
    assertEquals(expectedHosts, returnedHosts);
  }

  /**
   * Any RuntimeException satisfies the test, so it does not fix which type addHost throws for
   * null.
   */
  @Test(expected = RuntimeException.class)
  public void testAddNull() {
    // setup
    workerDispatcher.start(Lists.<WorkerStartInformation>newArrayList());

    // act one
    workerDispatcher.addHost(null);
  }
}
