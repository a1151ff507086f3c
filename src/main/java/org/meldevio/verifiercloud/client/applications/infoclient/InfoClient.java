/*
 * Implements the info-client program mode. After the base client starts and connects, it
 * authenticates at USER level under the local username. It then fetches the master summary once,
 * or repeatedly on a timer when an interval is configured, formats it and writes it to a file or
 * to standard output. Any failure stops the client, whether it is a lost connection, a timeout, an
 * authentication failure or a write error. stop may be reached from the start thread, the timer
 * thread and the connection-loss callback, and an atomic flag makes it act only once. The
 * formatter is created in start, so fetching only works after start has got past authentication.
 */
package org.meldevio.verifiercloud.client.applications.infoclient;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.verifiercloud.client.applications.Client;
import org.meldevio.verifiercloud.client.applications.infoclient.formatting.InfoClientOutputFormat;
import org.meldevio.verifiercloud.client.applications.infoclient.formatting.OutputFormatter;
import org.meldevio.verifiercloud.client.network.ClientAuthorizationState;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.AuthenticationFailedException;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * Corresponds to the InfoClient program mode.
 * <p>
 * Fetches information about runs and workers from the master server and displays in either Plaintext or HTML.
 * </p>
 */
public class InfoClient extends Client {

    /**
     * Caps each blocking wait on the master, for authentication and for every summary request, at
     * 30 seconds.
     */
    private final TimeInterval TIMEOUT = TimeInterval.seconds(30L);

    private final InfoClientOutputFormat format;
    private final Optional<Path> outputTarget;
    private final Optional<TimeInterval> repetitionInterval;
    private final SystemInformationProvider sysInfoProvider;

    /**
     * A non-daemon timer, so while it repeats it keeps the process alive until stop cancels it;
     * its thread exists from construction on.
     */
    private final Timer outputRepetitionTimer = new Timer("InfoClientTimer", false);
    /**
     * Set once by the first stop call, so super.stop and the timer cancel run a single time even
     * under concurrent calls.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    private OutputFormatter outputFormatter;

    @Inject
    public InfoClient(final MasterConnection masterConnection,
          final Logger logger,
          final SystemInformationProvider sysInfoProvider,
          @Named("format") final InfoClientOutputFormat format,
          @Named("output") final Optional<Path> output,
          @Named("interval") final Optional<TimeInterval> repetitionInterval) {
        super(masterConnection, logger);

        this.sysInfoProvider = sysInfoProvider;

        this.format = checkNotNull(format);
        this.outputTarget = checkNotNull(output);
        this.repetitionInterval = checkNotNull(repetitionInterval);
    }

    private boolean fetchAndWriteInformation() {
        // A false result makes the repeating task stop the whole client.
        if (!masterConnection.isConnected()) {
            logger.logf(Level.SEVERE, "Connection to master lost");
            return false;
        }

        CheckedFuture<MasterSummary, MasterSummaryNotRetrievableException> masterSummaryFuture
                = masterConnection.getMasterSummary();

        MasterSummary masterSummary = null;
        try {
            // A master-side failure arrives as MasterSummaryNotRetrievableException, and a reply
            // later than 30 seconds raises TimeoutException; both end this attempt.
            masterSummary = masterSummaryFuture.checkedGet(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        } catch (MasterSummaryNotRetrievableException | TimeoutException e) {
            logger.logf(Level.SEVERE, "Cannot retrieve master summary: %s", e.getMessage());
            return false;
        }

        try {
            // outputFormatter is assigned in start before any fetch, so it is non-null here.
            writeOutput(outputFormatter.generateOutput(masterSummary));
        } catch (OutputFailedException e) {
            logger.logf(Level.SEVERE, "Failed to write results: %s", e.getMessage());
            return false;

        }
        return true;
    }

    @Override
    public void start() {
        super.start();

        // If the base start did not connect, the client returns without authenticating and without
        // calling stop.
        if (!masterConnection.isConnected()) {
            return;
        }

        // The formatter receives the optional interval along with the master host name and is
        // created before the first fetch needs it.
        this.outputFormatter = this.format.createFormatter(masterConnection.getMasterHostName(),
                this.repetitionInterval, this.logger);

        CheckedFuture<ClientAuthorizationState, AuthenticationFailedException> authenticate =
                masterConnection.authenticate(ClientAccessLevel.USER,
                        this.sysInfoProvider.getUsername());

        try {
            authenticate.checkedGet(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        } catch (AuthenticationFailedException | TimeoutException e) {
            logger.logf(Level.SEVERE, "Authentication failure: %s", e.getMessage());
            // stop also cancels the unused timer, whose non-daemon thread would otherwise keep the
            // process running.
            stop();
            return;
        }

        if (repetitionInterval.isPresent()) {
            // The first fetch runs at once (delay 0), then repeats with a fixed delay of the
            // interval in milliseconds between executions.
            outputRepetitionTimer.schedule(new OutputTask(), 0L, this.repetitionInterval.get().toMilliseconds());
        } else {
            // no repetition required
            fetchAndWriteInformation();
            stop();
        }
    }

    private void writeOutput(final String output) throws OutputFailedException {
        if (outputTarget.isPresent()) {
            // Write to file
            Path actualTarget = outputTarget.get();

            try {
                // With no open options, the file is created or truncated, so each repetition
                // replaces the previous output instead of appending.
                Files.write(actualTarget, output.getBytes(Charsets.UTF_8));
            } catch (AccessDeniedException e) {
                throw new OutputFailedException("Write access to " + actualTarget + " denied.");
            } catch (IOException e) {
                throw new OutputFailedException(e.getMessage());
            }

        } else {
            // print to stdout
            System.out.println(output);
        }
    }

    @Override
    public void stop() {
        if (!stopped.getAndSet(true)) {
            super.stop();
            outputRepetitionTimer.cancel();
        }
    }

    @Override
    public void onConnectionLost() {
        // connection with the master is lost; stop application
        stop();
    }

    /**
     * Runs on the timer thread; a failed fetch calls stop, which cancels the timer from inside its
     * own task.
     */
    private class OutputTask extends TimerTask {

        OutputTask() {
        }

        @Override
        public void run() {
            if (!fetchAndWriteInformation()) {
                stop();
            }
        }

    }
}
