/*
 * Wraps a file storage so that content reads run on a background thread and return futures, while
 * every other operation calls the wrapped storage directly on the caller's thread. Reads go to a
 * single-thread executor, so they run one at a time in submission order.
 */
package org.meldevio.verifiercloud.master.files;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;

public class ConcurrentReadMasterFileStorage implements ConcurrentMasterFileStorage {
	private final MasterFileStorage baseMasterFileStorage;
	private final ListeningExecutorService fileReader;

	public ConcurrentReadMasterFileStorage(MasterFileStorage underlyingMasterFileStorage,
			UncaughtExceptionHandler uncaughtExceptionHandler) {
		this.baseMasterFileStorage = checkNotNull(underlyingMasterFileStorage);
		ThreadFactoryBuilder tfb = new ThreadFactoryBuilder()
				.setDaemon(true)
				.setNameFormat(ConcurrentReadMasterFileStorage.class.getSimpleName() + "-%d")
				.setUncaughtExceptionHandler(uncaughtExceptionHandler);
		// With a single reader thread, a slow read delays every read queued after it; the thread
		// is a daemon, so it does not keep the JVM alive.
		ExecutorService simpleExecutor = Executors.newSingleThreadExecutor(tfb.build());
		// The listening decorator makes submit return a ListenableFuture, so callers can attach
		// callbacks instead of blocking.
		fileReader = MoreExecutors.listeningDecorator(simpleExecutor);
	}

	@Override
	public void initializeFileStorage(Path baseWorkingDir) throws IOException {
		baseMasterFileStorage.initializeFileStorage(baseWorkingDir);
	}

	@Override
	public boolean isFileKnown(HashCode fileHash) {
		return baseMasterFileStorage.isFileKnown(fileHash);
	}

	@Override
	public HashCode addFile(FileContent fileContent) throws IOException {
		return baseMasterFileStorage.addFile(fileContent);
	}

	@Override
	public FileStorageInformation getFileStorageInformation() {
		return baseMasterFileStorage.getFileStorageInformation();
	}

	@Override
	public ListenableFuture<FileContent> getFileContent(final HashCode fileHash) {
		return fileReader.submit(new Callable<FileContent>() {
			@Override
			public FileContent call() throws Exception {
				// Exceptions thrown here, such as FileNotAvailableException, fail the returned
				// future rather than reaching the uncaught exception handler, because submit
				// captures them.
				return baseMasterFileStorage.getFileContent(fileHash);
			}
		});
	}
}
