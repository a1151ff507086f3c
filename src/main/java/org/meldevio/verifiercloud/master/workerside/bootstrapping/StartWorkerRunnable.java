/*
 * Runs the start of one worker on a remote host as a sequence of shell commands through
 * ProcessExecutor. The sequence is: an optional ping, SSH creation of the working directory, an
 * optional disk-space check with cleanup, scp of the master's own jar, and then a detached SSH
 * launch of that jar in worker mode. Each step that fails logs and returns, so later steps only
 * run after earlier ones succeeded. The launch command is built from the remote Java version
 * check, a timestamped log file and the worker options, and can route the master address through
 * an SSH reverse tunnel.
 */
package org.meldevio.verifiercloud.master.workerside.bootstrapping;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.Modes;
import org.meldevio.verifiercloud.global.Constants;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.processes.ProcessExecutionException;
import org.meldevio.verifiercloud.global.processes.ProcessExecutor;
import org.meldevio.verifiercloud.global.statistics.StatisticsCollector;
import org.meldevio.verifiercloud.global.util.system.SSHCommandBuilder;
import org.meldevio.verifiercloud.global.util.system.SystemInformationUtils;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

/**
 * {@link Runnable} starting a worker on a foreign host.
 *
 */
public class StartWorkerRunnable implements Runnable {

    /**
     * JVM options for the remote worker: a 256 MB heap cap, plus a heap dump on OutOfMemoryError,
     * which is written to the crashReports folder given in createStartCommand.
     */
    private static final ImmutableList<String> WORKER_JVM_PARAMETERS = ImmutableList.of("-XX:+HeapDumpOnOutOfMemoryError", "-Xmx256M");

    /**
     * A SimpleDateFormat pattern whose quoted parts are literal, so it yields "worker-", then the
     * date, a "T", the time without separators, and ".log".
     */
    private static final String WORKER_LOG_FILENAME = "'worker-'yyyy-MM-dd'T'HHmmss'.log'";

    /**
     * Timeout for the ICMP or echo reachability probe.
     */
    private static final TimeInterval MAXIMUM_TIMEOUT_TIME = TimeInterval.milliseconds(250);

    /**
     * A remote wrapper script that prefixes the launch only when it exists and is executable; see
     * createStartCommand.
     */
    private static final String WORKER_START_SCRIPT_PATH = "~/vcloud-start-worker.sh";

    private final String masterHost;

    private final Logger logger;

    private final StatisticsCollector statisticsCollector;

    private final String targetHost;

    private final String remoteWorkingDir;

    private final boolean enableUserLoginCheck;

    private final String workerId;

    private final int maxRunResultFiles;

    private final int workerToMasterPort;

    /**
     * When true, the worker is told to connect to localhost, and the SSH session forwards that
     * port back to the master.
     */
    private final boolean useReverseTunnel;

    /**
     * Gates the remote free-space check and cleanup in run().
     */
    private final boolean tryHarder;

    private final boolean requirePingReachability;

    public StartWorkerRunnable(WorkerStartInformation workerStartInformation,
            String masterHost, String workerId, int maxRunResultFiles, boolean tryHarder,
            int workerToMasterPort, boolean requirePingReachability,
            StatisticsCollector statisticsCollector, Logger logger) {
        // masterHost must be non-empty and the hostname and worker id non-null, otherwise
        // construction fails before any thread work.
        checkArgument(!Strings.isNullOrEmpty(masterHost));

        this.masterHost = masterHost;
        this.targetHost = checkNotNull(workerStartInformation.getHostname());
        this.workerId = checkNotNull(workerId);
        this.maxRunResultFiles = maxRunResultFiles;
        this.enableUserLoginCheck = workerStartInformation.enableUserLoginCheck();
        this.useReverseTunnel = workerStartInformation.useReverseTunnel();

        // Without an explicit path, the worker uses Constants.DEFAULT_WORKER_WORKING_FOLDER as its
        // remote working directory.
        if (workerStartInformation.getPath().isPresent()) {
            this.remoteWorkingDir = workerStartInformation.getPath().get();
        } else {
            this.remoteWorkingDir = Constants.DEFAULT_WORKER_WORKING_FOLDER;
        }

        this.workerToMasterPort = workerToMasterPort;
        this.requirePingReachability = requirePingReachability;
        this.logger = checkNotNull(logger);
        this.statisticsCollector = statisticsCollector;
        this.tryHarder = tryHarder;
    }

    @Override
    public void run() {
        logger.logf(Level.INFO, "Starting worker on %s.", targetHost);

        // Checking reachability
        if (requirePingReachability && !testHostReachability(targetHost)) {
            logger.logf(Level.WARNING, "Cannot find host %s.", targetHost);
            return;
        }

        final ProcessExecutor pe = new ProcessExecutor(logger);

        // Creates the working directory and removes group and other permissions on it. A failing
        // SSH call here is taken to mean the host cannot be reached at all.
        String remoteCommand = String.format("mkdir -p %s; chmod go-rwx %s;", remoteWorkingDir, remoteWorkingDir);
        String sshCommand = SSHCommandBuilder.sshTo(targetHost, remoteCommand).build();
        try {
            pe.executeProcess(sshCommand);
        } catch (ProcessExecutionException e) {
            logger.logf(Level.WARNING, "Cannot connect to host %s.", targetHost);
            return;
        }

        // If there is no space left clean up old run files
        if (tryHarder) {
            // If free space cannot be read, the start still continues. Only an exact zero triggers
            // cleanup, and after cleanup an unknown or still-zero result aborts the start.
            final Optional<MemoryUnit> spaceLeft = spaceLeftOnTarget(pe);
            if (!spaceLeft.isPresent()) {
                logger.logf(Level.WARNING, "Could not determine available space on %s in %s.", targetHost, remoteWorkingDir);
            } else if (spaceLeft.get().isZero()) {
                final Optional<MemoryUnit> freeAfterCleanup = cleanUpRemote(pe);
                if (!freeAfterCleanup.isPresent()) {
                    logger.logf(Level.WARNING, "Could not determine available space on %s in %s.", targetHost, remoteWorkingDir);
                    return;
                } else if (freeAfterCleanup.get().isZero()) {
                    logger.logf(Level.WARNING, "No space available on %s in %s. Clean up manually!", targetHost, remoteWorkingDir);
                    return;
                } else {
                    logger.logf(Level.INFO, "Cleaned up remote working directory and freed up %s.",
                            freeAfterCleanup.get());
                }
            }
        }

        // Remote paths below are joined with the master's own file separator.
        final String sep = StandardSystemProperty.FILE_SEPARATOR.value();
        final String targetProgramLocation = remoteWorkingDir + sep + "worker.jar";

        // Copy Program to worker host
        // Determine file path to this very jar-file
        final Path programFile = SystemInformationUtils.getLocalProgramFile();

        // Running from unpacked class folders leaves no single jar to copy, so no worker can be
        // started that way.
        if(Files.isDirectory(programFile)) {
            logger.logf(Level.SEVERE, "Cannot spawn Workers from source code. Start jar-File instead.");
            return;
        }

        final Path localProgramPath = programFile;
        // Copies to worker.jar in the working directory on every start, replacing any earlier
        // copy.
        final String copyCommand = "scp " + localProgramPath + " " + targetHost + ":" + targetProgramLocation;
        try {
            pe.executeProcess(copyCommand);
            logger.logf(Level.FINEST, "Copied program %s to host %s.", localProgramPath, targetHost);
        } catch (ProcessExecutionException e) {
            logger.logf(Level.WARNING, "Cannot copy program %s to host %s.", localProgramPath, targetHost);
            return;
        }

        // Start Worker
        String startWorkerCmd;
        try {
            // This fails only when the remote Java version cannot be read, in which case nothing
            // is launched.
            startWorkerCmd = createStartCommand(targetProgramLocation, sep, pe);
        } catch (WorkerStartException e) {
            logger.logf(Level.WARNING, "Failed to start worker on %s: %s", targetHost, e.getMessage());
            return;
        }

        logger.logf(Level.ALL, "Executing command: %s", startWorkerCmd);
        try {
            // The command returns once the detached launch is in the background, so success and
            // the statistics counter mean the launch was issued, not that the worker is running.
            pe.executeProcess(startWorkerCmd);
            logger.logf(Level.INFO, "Start command for worker %s terminated.", targetHost);

            statisticsCollector.increment("Number of worker starts");
        } catch (ProcessExecutionException e) {
            logger.logf(Level.WARNING, "Failed to start worker on %s.", targetHost);
        }
    }

    private Optional<MemoryUnit> cleanUpRemote(ProcessExecutor pe) {
        // With a working directory /w this builds "rm -r /w/tmp_* /w/files".
        final String remoteCommand = String.format("rm -r %1$s/%2$s* %1$s/%3$s",
                remoteWorkingDir, "tmp_", "files");

        final String sshCommand = SSHCommandBuilder.sshTo(targetHost, remoteCommand).build();
        try {
            pe.executeProcess(sshCommand);
        } catch (ProcessExecutionException e) {
            // A failed removal is only logged, and the free space is measured again either way, so
            // a partial cleanup can still count.
            logger.logf(Level.ALL, "Problem cleaning up space on host %s.", targetHost);
        }

        return spaceLeftOnTarget(pe);
    }

    private Optional<MemoryUnit> spaceLeftOnTarget(ProcessExecutor pe) {
        // POSIX output of df, with tail keeping only the data line for the filesystem holding the
        // working directory.
        final String remoteDfCommand = String.format("df --portability '%s' | tail -n 1", remoteWorkingDir);
        final String remoteFreeSpace = SSHCommandBuilder.sshTo(targetHost, remoteDfCommand).build();

        final String result;
        try {
            result = pe.executeProcess(remoteFreeSpace);
        } catch (ProcessExecutionException e) {
            return Optional.absent();
        }

        // we expect "df" and "tail -n1" to produce the POSIX portable output format
        FluentIterable<String> dfTokens = FluentIterable.from(Splitter.on(Pattern.compile(" +")).split(result));
        // Expected fields are filesystem, 1024-blocks, used, available, capacity and mount point.
        // For example, "/dev/sda1 102400 51200 51200 50% /home" splits into six tokens. A mount
        // point containing spaces gives more tokens and is reported as unknown.
        if (dfTokens.size() != 6) {
            logger.logf(Level.FINE, "'%s' returned with unexpected output '%s'.", remoteDfCommand, result);
            return Optional.absent();
        }

        final String availInByte = dfTokens.get(3);
        if (!availInByte.matches("[0-9]+")) {
            logger.logf(Level.FINE, "'%s' returned with unexpected output '%s' (%s is not a number).",
                    remoteDfCommand, result, availInByte);
            return Optional.absent();
        }

        // The portable format counts 1024-byte blocks, so the value above becomes 51200 KiB.
        MemoryUnit avail = MemoryUnit.kibibyte(Long.parseLong(availInByte));
        return Optional.of(avail);
    }

    /**
     * Constructs and returns the command to start the worker jar file on the worker within
     * a SSH-session.
     */
    private String createStartCommand(String targetProgramLocation, String pathSeparator, ProcessExecutor pe) throws WorkerStartException {
        // SimpleDateFormat instances are not thread-safe, and a fresh one is created on each call.
        DateFormat logfilenameFormater = new SimpleDateFormat(WORKER_LOG_FILENAME);
        final String logfileName = logfilenameFormater.format(new Date());
        final String logTargetPath = remoteWorkingDir + pathSeparator + logfileName;
        final String crashReportDir = remoteWorkingDir + pathSeparator + "crashReports";
        // The result is the worker mode option followed by --name value pairs. With a reverse
        // tunnel the master address is localhost, because the SSH tunnel carries the connection.
        final List<String> workerParameters = ImmutableList.of(Modes.WORKER.getOptionName(),
                formatParameter("master", useReverseTunnel ? "localhost" : masterHost),
                formatParameter("master-port", workerToMasterPort),
                formatParameter("worker-id", workerId),
                formatParameter("stop-worker-on-userlogin", enableUserLoginCheck ? "true" : "false"),
                formatParameter("max-run-result-files", maxRunResultFiles));
        // stdout and stderr of the worker JVM both go to the timestamped log file in the working
        // directory.
        String remoteCommand = String.format("%s %s -XX:HeapDumpPath=%s -jar %s %s &> %s 2>&1",
                getJavaVersion(pe), Joiner.on(' ').join(WORKER_JVM_PARAMETERS), crashReportDir,
                targetProgramLocation, Joiner.on(' ').join(workerParameters), logTargetPath);
        // Inside nohup bash, $( test -x script && echo script ) expands to the wrapper script path
        // only if it is executable, so the script receives the java command as arguments;
        // otherwise java runs directly. cd / avoids holding the working directory. The outer & and
        // /dev/null redirect let the SSH call return without waiting for the worker.
        remoteCommand = String.format("nohup bash -c 'cd /;exec $( test -x %1$s && echo %1$s ) %2$s &' &> /dev/null &",
                WORKER_START_SCRIPT_PATH, remoteCommand);

        SSHCommandBuilder sshCommand = SSHCommandBuilder.sshTo(targetHost, remoteCommand);
        if (useReverseTunnel) {
            // The same port number is used on both ends, so the worker's localhost:port reaches
            // the master's port, and the dispatcher's one-minute startup limit is passed along.
            sshCommand.setUpReverseTunnel(workerToMasterPort, workerToMasterPort,
                    DefaultWorkerDispatcher.MAX_WORKER_STARTUP_TIME);
        }

        return sshCommand.build();
    }

    private static String formatParameter(String parameterName, Object parameterValue) {
        // For example, ("master-port", 8080) gives "--master-port 8080".
        return String.format("--%s %s", parameterName, parameterValue);
    }

    private String getJavaVersion(ProcessExecutor pe) throws WorkerStartException {
        // Plain "java" is used when its first -version line contains "1.7"; otherwise the fixed
        // OpenJDK 7 path is used without checking that it exists.
        final String JAVA_VERSION = "1.7";
        final String DEFAULT_JAVA = "java";
        final String ALTERNATIVE_JAVA = "/usr/lib/jvm/java-7-openjdk-amd64/jre/bin/java";

        String versionCommand = SSHCommandBuilder.sshTo(targetHost, "java -version 2>&1 | head -n 1").build();
        try {
            String versionString = pe.executeProcess(versionCommand);
            if (versionString.contains(JAVA_VERSION)) {
                return DEFAULT_JAVA;
            } else {
                return ALTERNATIVE_JAVA;
            }
        } catch (ProcessExecutionException e) {
            // Turned into a log message in run(), which then aborts the start.
            throw new WorkerStartException("Java version determination failure.");
        }
    }

    /* ======================================================================================= */
    /* Checks */
    /* ======================================================================================= */

    /**
     * Tests whether host is known (and IP resolvable).
     *
     * @param host hostname or host IP.
     * @return true if host known, guarantee limited due to Java performance, else false.
     */
    private static boolean testHostReachability(final String host) {
        try {
            // A name that cannot be resolved throws UnknownHostException, which is an IOException,
            // so it also yields false.
            return InetAddress.getByName(host).isReachable((int) MAXIMUM_TIMEOUT_TIME.toMilliseconds());
        } catch (IOException e) {
            return false;
        }
    }

    /* ======================================================================================= */
    /* Helper Classes */
    /* ======================================================================================= */

    private static class WorkerStartException extends Exception {

        private static final long serialVersionUID = 427035280755993858L;

        public WorkerStartException(String message) {
            // A null message fails here with NullPointerException instead of producing an
            // exception without text.
            super(checkNotNull(message));
        }
    }
}
