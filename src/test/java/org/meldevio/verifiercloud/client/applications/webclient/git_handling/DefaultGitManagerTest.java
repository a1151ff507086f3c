/*
 * Tests DefaultGitManager on a real git svn clone that is built for every test from the svnadmin,
 * svn and git command-line tools, which must be on the path. createRepositories builds the svn
 * repository and its clone, starts the manager and waits for the manager's initial fetch to
 * finish. The tests then resolve branch heads and tags to svn revision numbers, check out trees
 * for given revisions, expect RefNotFoundException for unknown revisions and branches, and fetch a
 * revision committed after cloning.
 */
package org.meldevio.verifiercloud.client.applications.webclient.git_handling;

import com.google.common.base.Charsets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchAndRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchHead;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnTag;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;

/**
 * Works on a git svn clone of a small local svn repository: r1 creates the layout, r2 and r3 change
 * trunk/a.txt, r4 tags trunk as v1.
 */
public class DefaultGitManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Path svn;
  private Path workingCopy;
  private DefaultGitManager manager;
  private final MemoryLogger logger = new MemoryLogger();

  /**
   * Merges stderr into stdout and reads all output before waitFor, so a process that writes a lot
   * cannot block on a full pipe; any nonzero exit fails the test with the command and its output
   * as the message.
   */
  private static void run(Path dir, String... command) throws Exception {
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), Charsets.UTF_8);
    Assert.assertEquals(String.join(" ", command) + ": " + output, 0, process.waitFor());
  }

  /**
   * Each call overwrites a.txt in the trunk working copy and makes exactly one new svn revision
   * whose message is the content.
   */
  private void commit(String content) throws Exception {
    Files.write(workingCopy.resolve("a.txt"), content.getBytes(Charsets.UTF_8));
    run(workingCopy, "svn", "commit", "-q", "-m", content);
  }

  @Before
  public void createRepositories() throws Exception {
    Path root = tmp.getRoot().toPath();
    svn = root.resolve("svn");
    String url = svn.toUri().toString().replace("file:/", "file:///");
    run(root, "svnadmin", "create", svn.toString());
    run(root, "svn", "mkdir", "-q", "-m", "layout", url + "/trunk", url + "/tags", url + "/branches");
    run(root, "svn", "checkout", "-q", url + "/trunk", "wc");
    workingCopy = root.resolve("wc");
    Files.write(workingCopy.resolve("a.txt"), "one".getBytes(Charsets.UTF_8));
    run(workingCopy, "svn", "add", "-q", "a.txt");
    run(workingCopy, "svn", "commit", "-q", "-m", "one");
    commit("two");
    run(root, "svn", "copy", "-q", "-m", "tag", url + "/trunk", url + "/tags/v1");
    // "-s" makes git svn use the trunk/tags/branches layout created in r1, which is what lets tag
    // v1 be resolved.
    run(root, "git", "svn", "clone", "-q", "-s", url, "git");

    // The git clone lives under "git", "git svn fetch" is the fetch command, and the
    // thread-failure handler does nothing.
    manager = new DefaultGitManager(root.resolve("git"), "git svn fetch", false,
        tmp.newFolder("local").toPath(), (thread, e) -> { }, logger);
    manager.initilize();
    // Waits for the initial fetch, so that later fetches are the test's own.
    for (int i = 0; i < 200 && !logger.getLogs(Level.INFO).toString().contains("Finished initial"); i++) {
      Thread.sleep(50);
    }
  }

  @After
  public void cleanUp() {
    manager.cleanUp();
  }

  /**
   * Checks out trunk at the given svn revision and returns the content of a.txt in that tree.
   */
  private String checkedOut(int revision) throws Exception {
    Path tree = manager.checkOut(new SvnBranchAndRevision("trunk", revision));
    return new String(Files.readAllBytes(tree.resolve("a.txt")), Charsets.UTF_8);
  }

  @Test
  public void headsAndTagsResolveAndRevisionsCheckOut() throws Exception {
    // Trunk head is r3, the last trunk change, while tag v1 resolves to r4, the copy that created
    // it; r2 and r3 hold "one" and "two".
    Assert.assertEquals(3, manager.getCurrentRevision(new SvnBranchHead("trunk")));
    Assert.assertEquals(4, manager.getCurrentRevision(new SvnTag("v1")));
    Assert.assertEquals("one", checkedOut(2));
    Assert.assertEquals("two", checkedOut(3));
  }

  @Test
  public void unknownRevisionsAndBranchesAreNotFound() throws Exception {
    // Revision 5 does not exist yet and branch "nope" never does; Assert.fail throws an
    // AssertionError, which the catch does not take, and its message names the case that was
    // wrongly found.
    for (Object revision : new Object[] {5, "nope"}) {
      try {
        if (revision instanceof Integer) {
          checkedOut((Integer) revision);
        } else {
          manager.getCurrentRevision(new SvnBranchHead((String) revision));
        }
        Assert.fail(revision.toString());
      } catch (RefNotFoundException expected) {
      }
    }
  }

  @Test
  public void fetchBringsNewSvnRevisions() throws Exception {
    // Makes r5 in svn; trunk head stays 3 because the clone knows only fetched revisions.
    commit("three");
    Assert.assertEquals(3, manager.getCurrentRevision(new SvnBranchHead("trunk")));
    manager.fetchNewRevisions();
    int revision = 3;
    // Polls up to 200 times at 50 ms until the head moves past 3, so the test expects the fetch to
    // finish after fetchNewRevisions returns.
    for (int i = 0; i < 200 && revision == 3; i++) {
      Thread.sleep(50);
      revision = manager.getCurrentRevision(new SvnBranchHead("trunk"));
    }
    Assert.assertEquals(5, revision);
    Assert.assertEquals("three", checkedOut(5));
  }
}
