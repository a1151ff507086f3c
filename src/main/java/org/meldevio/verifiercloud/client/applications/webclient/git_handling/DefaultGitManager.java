/*
 * Wraps a git-svn working copy: JGit opens and resets the repository, while fetching and revision
 * lookups run the git command line as child processes in the repository directory. initilize must
 * run once before checkOut or fetchNewRevisions. cleanUp closes the repository and stops the
 * shared cached thread pool, which runs fetches and also drains child process output. A fetch
 * appends its output to fetch.log under the local path; an AtomicBoolean drops a fetch requested
 * while another is pending, and the object's monitor serializes fetches with initilize, checkOut
 * and cleanUp. checkOut looks up the commit for an svn revision with git svn find-rev and
 * hard-resets the working tree to it.
 */
package org.meldevio.verifiercloud.client.applications.webclient.git_handling;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.LineReader;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.ImmutableSvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.processes.ProcessExecutionException;

/**
 * Manages checking out code on a certain svn revision.
 */
public class DefaultGitManager implements GitManager {

  private final Path gitRepositoryPath;
  
  /**
   * Absent until initilize and again after cleanUp; the public methods check this with checkState.
   */
  private Optional<Git> repositiory = Optional.absent();

  /**
   * The command string is split on single spaces, so no argument can contain a space; for example
   * "git svn fetch" becomes three arguments.
   */
  private final ProcessBuilder fetchCommand;
  
  /**
   * When true, getCurrentRevision runs a fetch on the caller's thread before it reads the latest
   * revision.
   */
  private final boolean autoFetch;

  private final Logger logger;
  
  /**
   * True while a fetch is running or waiting for the monitor; any other request that sees true
   * returns at once instead of queueing.
   */
  private final AtomicBoolean fetching = new AtomicBoolean(false);
    
  /**
   * Cached pool of daemon threads named DefaultGitManager-0, -1 and so on, whose uncaught
   * exceptions go to the injected handler.
   */
  private final ExecutorService fetchingThread;

  @Inject
  public DefaultGitManager(
      @Named("gitRepository") Path gitRepositoryPath,
      @Named("gitFetchCommand") String fetchCommand,
      @Named("gitRepositoryAutoFetch") boolean autoFetch,
      @Named("local-path") Path localPath,
      Thread.UncaughtExceptionHandler exceptionHandler,
      Logger logger) {
    this.gitRepositoryPath = Preconditions.checkNotNull(gitRepositoryPath);
    this.autoFetch = autoFetch;
    this.logger = Preconditions.checkNotNull(logger);

    File fetchProcessLog = localPath.resolve("fetch.log").toFile();
    // Built once and started for every fetch; stderr is merged into stdout, and appendTo keeps the
    // output of earlier fetches in the log.
    this.fetchCommand = new ProcessBuilder(fetchCommand.split(" "))
        .directory(gitRepositoryPath.toFile())
        .redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(fetchProcessLog));

    ThreadFactoryBuilder tfb = new ThreadFactoryBuilder()
        .setDaemon(true)
        .setNameFormat(DefaultGitManager.class.getSimpleName() + "-%d")
        .setUncaughtExceptionHandler(exceptionHandler);
    fetchingThread = Executors.newCachedThreadPool(tfb.build());
  }


  @Override
  public synchronized void initilize() throws IOException, GitAPIException {

    // Calling initilize a second time without cleanUp fails with IllegalStateException.
    Preconditions.checkState(!repositiory.isPresent());
    repositiory = Optional.of(Git.open(gitRepositoryPath.toFile()));
    logger.logf(Level.INFO, "Initialized git repository at %s", 
        gitRepositoryPath);
    // The first fetch runs on the pool, so initilize returns as soon as the repository is open.
    fetchingThread.execute(new Runnable() {

      @Override
      public void run() {
        try {
          gitSvnFetch();
          logger.logf(Level.INFO,"Finished initial git svn fetch.");
        } catch (IOException e) {
          logger.logf(Level.WARNING, "Can not fetch new revisions: %s", 
              e.getMessage());
        }
      }
    });
  }
  

  private void gitSvnFetch() throws IOException {
    // getAndSet checks and claims the flag in one atomic step, so of two concurrent callers only
    // one goes on.
    if (fetching.getAndSet(true)) {
      return;
    }
    
    // The monitor is taken after the flag is claimed, so a fetch may wait behind a checkOut while
    // further requests are dropped.
    synchronized(DefaultGitManager.this) {
      logger.logf(Level.FINER, "Fetching unfetched revisions.");
      Process fetch = null;
      try {
        fetch = fetchCommand.start();
        // Blocks the calling thread until the command exits; a non-zero exit code is only logged.
        int returnValue = fetch.waitFor();
        if (returnValue != 0) {
          logger.logf(Level.WARNING, "git svn fetch returned %s", 
              returnValue);
        }
      } catch (InterruptedException e) {
        logger.logf(Level.WARNING, "Interrupted while waiting for git svn fetch.");
      } finally {
        // fetch stays null if start throws; the flag is cleared on every path, so a failed fetch
        // does not block later ones.
        if (fetch != null) {
          fetch.destroy();
        }
        fetching.set(false);
      }
    }
  }
  
  private void autoFetchIfEnabled() throws IOException {
    if (autoFetch) {
      gitSvnFetch();
    }
  }

  @Override
  public synchronized void cleanUp() {

    // Calling cleanUp before initilize fails with IllegalStateException.
    Preconditions.checkState(repositiory.isPresent());
    repositiory.get().close();
    repositiory = Optional.absent();
    // shutdownNow interrupts pool threads, so a fetch blocked in waitFor ends by logging the
    // interruption.
    fetchingThread.shutdownNow();
  }

  @SuppressFBWarnings(value ="IS",
      justification= "Only initialisation state is checked.")
  @Override
  public void fetchNewRevisions() {
    // Not synchronized: it only checks the state and queues the work, and the fetch itself takes
    // the monitor.
    Preconditions.checkState(repositiory.isPresent());
    fetchingThread.execute(new Runnable() {

      @Override
      public void run() {
        try {
          gitSvnFetch();
        } catch (IOException e) {
          logger.logf(Level.WARNING, "Can not fetch new revisions: %s", 
              e.getMessage());
        }
      }
    });
  }
  
  @Override
  public synchronized Path checkOut(final ImmutableSvnRevision revision)
      throws IOException, GitAPIException {
    
    Preconditions.checkState(repositiory.isPresent());
    logger.logf(Level.FINE, "Checking out %s.", revision);

    // Resolving the hash runs two git processes before the reset.
    String startCommitHash = getStartCommitHash(revision);
    try {
      // A HARD reset moves the current branch and overwrites tracked files. The returned path is
      // the repository itself, so all callers share one working tree, which changes on the next
      // checkOut.
      repositiory.get().reset().setRef(startCommitHash)
          .setMode(ResetCommand.ResetType.HARD).call();
    } catch (JGitInternalException e) {
      // JGit's unchecked internal exception is wrapped in CheckoutException, a GitAPIException, so
      // callers get a declared checked failure.
      throw new CheckoutException(String.format("Cannot check out: %s.", e.getMessage()), e);
    }
    logger.logf(Level.FINER, "Checked out %s.", revision);
    return gitRepositoryPath;
  }

  private String getStartCommitHash(final ImmutableSvnRevision revision)
      throws IOException, RefNotFoundException {
    
    checkRevisonExists(revision);
    // For example, revision number 1234 becomes "r1234", the form git svn find-rev takes.
    String revisionString = "r" + revision.getRevisionNumber();
    ImmutableList<String> command = ImmutableList.of("git", "svn",
        "find-rev", "--before", revisionString, revision.getGitBranch());
    List<String> stdLines = startProcessAndReturnStdout(command);
    if (stdLines.isEmpty()) {
      throw new RefNotFoundException("No git hash found for " + revision
          + ".");
    }
    // The last stdout line is taken as the hash; empty output means no commit matched.
    return stdLines.get(stdLines.size() - 1);
  }
  
  private void checkRevisonExists(final ImmutableSvnRevision revision)
      throws RefNotFoundException, IOException {
    
    int lastRev = getLastRevisionNumber(revision);
    // Rejects revisions newer than the branch's latest fetched one. With a latest revision of 100,
    // a request for 120 fails with RefNotFoundException.
    if (lastRev < revision.getRevisionNumber()) {
      throw new RefNotFoundException(revision + " does not exist. "
          + "Latest revision is " + lastRev + ".");
    }
  }
  
  @Override
  public int getCurrentRevision(SvnRevision revision) throws IOException, RefNotFoundException {
    
    // With autoFetch off, the result reflects only revisions fetched so far.
    autoFetchIfEnabled();
    return getLastRevisionNumber(revision);
  }
  
  private int getLastRevisionNumber(SvnRevision revision) throws IOException, RefNotFoundException  {

    String branchOrTagPath = revision.getGitBranch();
    List<String> stdLines = startProcessAndReturnStdout( ImmutableList.of(
          "git", "svn", "find-rev", revision.getGitBranch()));
    
    if (stdLines.isEmpty()) {
      throw new RefNotFoundException("No revision in " + branchOrTagPath + " found.");
    }
    // The last stdout line must be a plain integer; otherwise parseInt throws
    // NumberFormatException, which is not among the declared exceptions.
    int revisionNumber = Integer.parseInt(stdLines.get(stdLines.size() - 1));
    return revisionNumber;
  }
  

  private List<String> startProcessAndReturnStdout(
      final List<String> command) throws IOException {

    final String name = Joiner.on(" ").join(command);
    Process process = new ProcessBuilder(command)
        .directory(gitRepositoryPath.toFile())
        .start();
    
    // Both streams are drained on pool threads while waitFor blocks, so a process writing a lot of
    // output does not stall on a full pipe.
    InputReader stderrReader = new InputReader(process.getErrorStream());
    Future<List<String>> stderr = fetchingThread.submit(stderrReader);
    
    InputReader stdoutReader = new InputReader(process.getInputStream());
    Future<List<String>> stdout = fetchingThread.submit(stdoutReader);
    
    try {
      int returnValue = process.waitFor();
      // stdout is always read in full; stderr is only awaited when the exit code is non-zero.
      List<String> stdoutLines = stdout.get(); // never null
      if (returnValue != 0) {
        logOutput(name, process, stdoutLines, stderr.get());
      }
      // A non-zero exit does not throw: stdout is still returned, and the callers treat empty
      // output as not found.
      return stdoutLines;
    } catch (InterruptedException e) {
      logger.logf(Level.SEVERE, "Interrupted while waiting for %s.", name);
      throw new RuntimeException(e);
    } catch (ExecutionException e) {
      logger.logf(Level.SEVERE, "Failed to read ouput of subprocess %s.",
          name);
      Throwable cause = e.getCause();
      // An IOException from reading a stream is rethrown as is, to match the declared signature;
      // any other cause is wrapped in UncheckedExecutionException.
      if (cause instanceof IOException) {
        throw (IOException) cause;
      }
      throw new UncheckedExecutionException(cause);
    } finally {
      // destroy runs on every path, including after a normal exit.
      process.destroy();
    }
  }

  private void logOutput(final String name, final Process process, final List<String> stdout,
      final List<String> stderr) throws IOException {

    // Only called after waitFor has returned, so exitValue does not throw here.
    int returnValue = process.exitValue(); // note that exitValue != 0
    // Created only to attach a stack trace to the log entry; it is never thrown.
    ProcessExecutionException e = new ProcessExecutionException(
        returnValue);
    logger.logf(Level.SEVERE, e, "%s returned %s: \n%s\n%s",
        name, returnValue, stdout, stderr);
  }

  /**
   * Returns Strings for each line of the source {@link InputStream},
   * that is parsed as UTF8.
   */
  private static class InputReader implements
      Callable<List<String>> {

    private final InputStream source;

    public InputReader(final InputStream source) {
      this.source = Preconditions.checkNotNull(source);
    }

    @Override
    public List<String> call() throws Exception {

      List<String> output = Lists.newArrayList();

      InputStreamReader streamReader =
          new InputStreamReader(this.source, Charsets.UTF_8);
      LineReader reader = new LineReader(streamReader);

      String nextLine;
      // LineReader strips line terminators, and the loop ends when the process closes the stream.
      while ((nextLine = reader.readLine()) != null) {
        output.add(nextLine);
      }
      return output;
    }
  }
}
