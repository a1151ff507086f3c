/*
 * Stores crash reports as files and later ships them to the master. addCrashReport writes one text
 * file per throwable, named by a random UUID, into a crashReports directory under the working
 * directory. sendAllCrashReportsToMaster starts a new thread that sends every regular file in that
 * directory. That thread then deletes each file once the content object sent for it has been
 * garbage collected, which it tracks with phantom references. Files not deleted before the thread
 * stops stay in the directory and are sent again on the next call.
 */
package org.meldevio.verifiercloud.worker.info;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.meldevio.verifiercloud.global.util.FileUtils.getFileContent;
import static org.meldevio.verifiercloud.global.util.system.SystemInformationUtils.getWorkingDir;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;
import org.meldevio.verifiercloud.worker.network.MasterConnection;

public class WorkerCrashReportSender {

    public static final String CRASH_REPORT_DIR_NAME = "crashReports";

    /**
     * Resolved once, when the class loads, against the working directory at that moment.
     */
    private static final Path CRASH_REPORT_PATH =
            getWorkingDir().resolve(CRASH_REPORT_DIR_NAME);


    private final SimpleDateFormat timeFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");


    private final MasterConnection masterConnection;

    private final SystemInformationProvider systemInformationProvider;

    private final ThreadFactory threadFactory;

    private final Logger logger;

    /**
     * Each phantom reference lands here after its FileContent has been collected; removeSentFiles
     * waits on this queue.
     */
    private final ReferenceQueue<FileContent> crashReportsToDelete;

    /**
     * Keeps every phantom reference strongly reachable until its file is deleted, and maps it back
     * to that file. Without this map, the references themselves could be collected and would never
     * be enqueued.
     */
    private final Map<Reference<FileContent>, Path> pathsOfCrashReports;

    @Inject
    public WorkerCrashReportSender(
            MasterConnection masterConnection,
            SystemInformationProvider systemInformationProvider,
            Logger logger) {

        this.logger = checkNotNull(logger);

        this.systemInformationProvider = checkNotNull(systemInformationProvider);

        this.masterConnection = masterConnection;

        // Threads get names from this class plus a counter, for example WorkerCrashReportSender-0
        // and then WorkerCrashReportSender-1.
        threadFactory = new ThreadFactoryBuilder()
                .setNameFormat(getClass().getSimpleName() + "-%d")
                .build();

        crashReportsToDelete = new ReferenceQueue<>();

        pathsOfCrashReports = Maps.newHashMap();
    }

    public void addCrashReport(Throwable t) {

        // A random UUID as the file name keeps reports from repeated or concurrent crashes apart.
        // If a name ever repeated, CREATE_NEW below would fail instead of overwriting the older
        // report.
        String uniqueName = UUID.randomUUID().toString();

        Path messageFile = CRASH_REPORT_PATH.resolve(uniqueName);

        try {
            Files.createDirectories(CRASH_REPORT_PATH);
        } catch (IOException ioException) {
            logger.logf(Level.WARNING, ioException,
                            "IOException while creating directory for error reports: %s",
                            ioException.getMessage());
            // Without the directory the report cannot be written, so it is dropped after the
            // warning.
            return;
        }

        try (
                BufferedWriter fileWriter =
                        Files.newBufferedWriter(messageFile, Charsets.UTF_8, StandardOpenOption.CREATE_NEW);
                PrintWriter printWriter =
                        new PrintWriter(fileWriter)) {

            printWriter.print("Worker " + systemInformationProvider.getHostname() +
                    " crashed at ");
            // Cloning the formatter on each call means concurrent callers never share the mutable
            // state of one SimpleDateFormat.
            printWriter.println(((SimpleDateFormat) timeFormat.clone()).format(new Date()));
            printWriter.println(t.getClass().getName());
            printWriter.println(t.getMessage());
            printWriter.println();
            // The file holds a header line with host and time, then the exception class, the
            // message, a blank line and the full stack trace.
            t.printStackTrace(printWriter);
            printWriter.println();
        } catch (IOException ioException) {
            logger.logf(Level.WARNING, ioException,
                    "IOException while writting error information: %s",
                    ioException.getMessage());
        }

    }

    public void sendAllCrashReportsToMaster() {

        // Each call starts a separate thread, so the caller waits neither for sending nor for the
        // deletion loop, which can last several minutes.
        threadFactory.newThread(new CrashReportSender()).start();

    }

    private class CrashReportSender implements Runnable {

        @Override
        public void run() {
            try {
                // Creating the directory first keeps the directory stream from failing when no
                // report has been written yet.
                Files.createDirectories(CRASH_REPORT_PATH);

                sendFiles();
                removeSentFiles();
            } catch (IOException e) {
                logger.logf(Level.WARNING, e,
                        "Cannot read error messages: %s", e.getMessage());
            }
        }

        private void sendFiles() throws IOException {
            try (DirectoryStream<Path> files =
                    Files.newDirectoryStream(CRASH_REPORT_PATH, new OnlyFilesFilter())) {

                for (Path crashReportFile : files) {
                    FileContent content = getFileContent(crashReportFile);

                    masterConnection.reportWorkerCrash(content);

                    // the file is deleted once the sent content has been garbage collected
                    Reference<FileContent> reference = new PhantomReference<>(
                            content,
                            crashReportsToDelete
                    );

                    pathsOfCrashReports.put(
                            reference,
                            crashReportFile
                    );
                }
            }
        }

        private void removeSentFiles() throws IOException {
            // Waits up to five minutes for each next collected content; a wait that ends empty, or
            // an interrupt, ends the loop. For example, if three files are sent and all three
            // contents are collected within a minute, the files are deleted one by one and the
            // loop ends five minutes after the last one.
            boolean finished = false;
            while (!finished) {
                try {
                    Reference<? extends FileContent> reference =
                            crashReportsToDelete.remove(TimeInterval.minutes(5).toMilliseconds());

                    if (reference != null) {

                        Path crashReportFile = pathsOfCrashReports.remove(reference);

                        // deleteIfExists does not fail if the file has already been removed by
                        // other means.
                        Files.deleteIfExists(crashReportFile);
                    } else {
                        finished = true;
                    }
                } catch (InterruptedException e) {
                    finished = true;
                }
            }
        }
    }

    /**
     * Skips subdirectories and other non-regular entries, so only report files are read and sent.
     */
    private static class OnlyFilesFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path entry) throws IOException {
            return Files.isRegularFile(entry);
        }
    }

}
