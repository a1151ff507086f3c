/*
 * Keeps the worker's local copies of run files, keyed by hash, and fetches missing ones from the
 * master one at a time. getFile answers from storage when it can; otherwise it parks a future per
 * caller and queues the hash. addFile writes incoming content on a single background thread,
 * completes every future waiting on that hash, then requests the next queued hash. Three
 * synchronized collections hold the hashes not yet asked for, the waiting futures per hash, and
 * the hashes accepted but not yet written.
 */
package org.meldevio.verifiercloud.worker.files;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Queues;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.file_storage.DefaultGenericFileStorage;
import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;
import org.meldevio.verifiercloud.worker.network.MasterConnection;

public class DefaultWorkerFileStorage implements WorkerFileStorage {

	/**
	 * r-x------ (500)
	 */
	private static final Set<PosixFilePermission> PERMISSIONS = PosixFilePermissions.fromString("r-x------");

	private final Logger logger;
	private final MasterConnection master;
	private final ApplicationService worker;
	private final DefaultGenericFileStorage genericFileStorage;

	private final Queue<HashCode> unrequestedFiles = Queues.synchronizedQueue(Queues.<HashCode>newArrayDeque());
	private final Multimap<HashCode, SettableFuture<Path>> stillRequiredFiles = Multimaps.synchronizedMultimap(ArrayListMultimap.<HashCode, SettableFuture<Path>>create());
	private final Set<HashCode> currentlyBufferedFiles = Collections.synchronizedSet(new HashSet<HashCode>());

	private final ExecutorService executorService;

	@Inject
	public DefaultWorkerFileStorage(MasterConnection master, ApplicationService worker, Logger logger) {
		this.worker = Preconditions.checkNotNull(worker);
		this.master = Preconditions.checkNotNull(master);
		this.logger = Preconditions.checkNotNull(logger);
		this.genericFileStorage = new DefaultGenericFileStorage(false, logger);

		// Daemon threads keep the writer from holding the JVM open. The single thread makes
		// writing, completing futures and the next request run strictly one after another.
		ThreadFactory tf = new ThreadFactoryBuilder().setDaemon(true).setNameFormat(getClass().getSimpleName().toString() + "-Thread").build();
		executorService = Executors.newSingleThreadScheduledExecutor(tf);
	}

	@Override
	public void initializeFileStorage(Path baseWorkingDir) throws IOException {
		genericFileStorage.initializeFileStorage(baseWorkingDir);
	}

	@Override
	public void indexFiles() throws IOException {
		genericFileStorage.indexFiles();
	}

	@Override
	public CheckedFuture<Path, FileNotAvailableException> getFile(HashCode fileHash) {
		genericFileStorage.checkIsInitialized();

		if (genericFileStorage.isFileKnown(fileHash)) {
			return Futures.immediateCheckedFuture(genericFileStorage.getFileFromStorage(fileHash));
		}

		// The lock makes the pending check, the enqueue and the put one step for concurrent
		// callers.
		synchronized(stillRequiredFiles) {
			SettableFuture<Path> fileFuture = SettableFuture.create();

			// Only the first waiter for a hash queues it, so later callers share that one request
			// and receive the same path.
			if(stillRequiredFiles.containsKey(fileHash) == false) {
				unrequestedFiles.add(fileHash);

				// An empty map means nothing is awaited, so no addFile task will send the next
				// request. For example, getFile(A) on an idle storage requests A now, while a
				// later getFile(B) only queues B until A is written.
				if(stillRequiredFiles.isEmpty()) {
					requestNextFile();
				}
			}

			stillRequiredFiles.put(fileHash, fileFuture);

			return Futures.makeChecked(fileFuture, new ExceptionToFileNotAvailableExceptionFunction(fileHash));
		}
	}

	@Override
	public HashCode addFile(final FileContent fileContent) {
		genericFileStorage.checkIsInitialized();

		// The hash is marked before the write is scheduled, so isFileKnown reports true while the
		// content is still being written.
		currentlyBufferedFiles.add(fileContent.getFileHash());

		Preconditions.checkNotNull(fileContent);

		executorService.execute(new Runnable() {

			@Override
			public void run() {
				Path file;
				try {
					file = genericFileStorage.addFile(fileContent);
					// Permissions are set after writing, so the stored copy ends up owner read and
					// execute only.
					Files.setPosixFilePermissions(file, PERMISSIONS);
				} catch (IOException e) {
					logger.logf(Level.SEVERE, e, "Failed to write file: %s", e.getMessage());
					// A write failure stops the whole worker through the application service.
					worker.stop();
					return;
				}

				HashCode fileHash = fileContent.getFileHash();
				// removeAll detaches every waiter for the hash at once; an empty result means
				// nobody was waiting.
				Collection<SettableFuture<Path>> allFutureFiles = stillRequiredFiles.removeAll(fileHash);

				for (SettableFuture<Path> futureForFile : allFutureFiles) {
					futureForFile.set(file);
				}

				currentlyBufferedFiles.remove(fileHash);
				// Each finished write sends at most one new request, which keeps transfers from
				// the master sequential.
				requestNextFile();
			}
		});

		return fileContent.getFileHash();
	}

	@Override
	public boolean isFileKnown(HashCode fileHash) {
		// Files still being written count as known here, unlike in getFile, which answers
		// immediately only for files already in the generic storage.
		return currentlyBufferedFiles.contains(fileHash) || genericFileStorage.isFileKnown(fileHash);
	}

	@Override
	public FileStorageInformation getFileStorageInformation() {
		return genericFileStorage.getFileStorageInformation();
	}

	private void requestNextFile() {
		// Holding the queue's own lock makes the empty check and the removal atomic against
		// concurrent enqueues.
		synchronized (unrequestedFiles) {
			if (!unrequestedFiles.isEmpty()) {
				master.requestFile(unrequestedFiles.remove());
			}
		}
	}

}
