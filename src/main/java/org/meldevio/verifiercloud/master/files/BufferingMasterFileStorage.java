/*
 * Accepts files into an in-memory map and writes them to an underlying storage on one background
 * thread, so addFile returns before the write ends. Queries look in the map first and then in the
 * underlying storage, so a file stays visible from the moment it is added until after it has been
 * written. A file leaves the map once its write attempt finishes, whether or not the write
 * succeeded. Initialization and storage information pass straight through, and a running size
 * total exists only to feed a memory warning log.
 */
package org.meldevio.verifiercloud.master.files;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class BufferingMasterFileStorage implements MasterFileStorage {
	private final static MemoryUnit WARNING_SIZE = MemoryUnit.megabyte(100);
	private final static Level WARNING_LOG_LEVEL = Level.FINER;
	/**
	 * Total representation size in kilobytes of the buffered files; it is changed only while FINER
	 * logging is on, so it reflects the buffer only under that level.
	 */
	private final AtomicLong currentSizeInKiloByte = new AtomicLong(0);

	private final Logger logger;
	private final MasterFileStorage baseMasterFileStorage;
	/**
	 * Maps each hash to the content of a file that was accepted but whose write has not finished;
	 * it is concurrent because the writer thread removes entries while callers add and read.
	 */
	private final Map<HashCode, FileContent> bufferedFiles = Maps.newConcurrentMap();
	private final ExecutorService fileWriterExecutor;

	BufferingMasterFileStorage(Logger logger, MasterFileStorage underlyingMasterFileStorage) {
		this.baseMasterFileStorage = checkNotNull(underlyingMasterFileStorage);
		this.logger = logger;

		ThreadFactory threadFactory = new ThreadFactoryBuilder()
				.setDaemon(true)
				.setNameFormat(getClass().getSimpleName())
				.build();
		// With one thread, buffered writes reach the underlying storage in the order they were
		// added, and as a daemon thread it does not keep the JVM alive.
		fileWriterExecutor = Executors.newSingleThreadExecutor(threadFactory);
	}

	@Inject
	public BufferingMasterFileStorage(Logger logger) {
		// Without an explicit base, files are written through the plain storage, which rereads
		// from disk on every request.
		this(logger, new ForwardingMasterFileStorage(logger));
	}

	@Override
	public void initializeFileStorage(Path baseWorkingDir) throws IOException {
		baseMasterFileStorage.initializeFileStorage(baseWorkingDir);
	}

	@Override
	public boolean isFileKnown(HashCode fileHash) {
		if (bufferedFiles.containsKey(fileHash)) {
			return true;
		}
		return baseMasterFileStorage.isFileKnown(fileHash);
	}

	@Override
	public HashCode addFile(FileContent fileContent) throws IOException {
		// This is a cheap early exit for duplicates. The two checks and the insert are not atomic,
		// so the putIfAbsent below still decides the winner when two callers add the same hash at
		// once.
		if (bufferedFiles.containsKey(fileContent.getFileHash())
				|| baseMasterFileStorage.isFileKnown(fileContent.getFileHash())) {
			// the file is already in buffer or in the file storage -> skip here and ignore this new file
			return fileContent.getFileHash();
		}

		// Only the caller that wins the insert schedules a write, so each hash is queued once even
		// under concurrent adds.
		if (bufferedFiles.putIfAbsent(fileContent.getFileHash(), fileContent) != null) {
			return fileContent.getFileHash();
		}

		// Example: with the threshold at T kilobytes and the total at T minus 100, adding a 300 KB
		// file gives T plus 200 and is logged; each later add logs again until removals bring the
		// total below T.
		if (logger.wouldLog(WARNING_LOG_LEVEL)) {
			long newSize = currentSizeInKiloByte.addAndGet(fileContent.getRepresentationSize().toKilobyte());
			if (newSize >= WARNING_SIZE.toKilobyte()) {
				MemoryUnit inMemorySize = MemoryUnit.kilobyte(newSize);
				logger.logf(WARNING_LOG_LEVEL,
						"WARNING: Size of file-buffer in memory is %s in %s files.",
						inMemorySize, bufferedFiles.size());
			}
		}

		// Write failures are logged on the writer thread and never reach this caller.
		fileWriterExecutor.execute(new BufferWriter(fileContent));

		return fileContent.getFileHash();
	}

	@Override
	public FileStorageInformation getFileStorageInformation() {
		return baseMasterFileStorage.getFileStorageInformation();
	}

	@Override
	public FileContent getFileContent(HashCode fileHash) throws FileNotAvailableException {
		checkNotNull(fileHash);

		// A buffered file is served from memory, which covers the window before its write has
		// finished.
		FileContent fileContent = bufferedFiles.get(fileHash);
		if (fileContent != null) {
			return fileContent;
		}

		return baseMasterFileStorage.getFileContent(fileHash);
	}

	private class BufferWriter implements Runnable {
		private final FileContent file;

		public BufferWriter(FileContent file) {
			this.file = checkNotNull(file);
		}

		@Override
		public void run() {
			// On IOException the file is dropped from bufferedFiles as well, so it is reported as
			// unknown again and a later add of the same hash writes it anew.
			try {
				baseMasterFileStorage.addFile(file);
			} catch (IOException e) {
				logger.logf(Level.SEVERE, e, "IOException when writing file %s: %s",
						file, e.getMessage());
			}
			// Removing only after the write means a written file is never missing from both buffer
			// and storage.
			FileContent remove = bufferedFiles.remove(file.getFileHash());
			// The size is subtracted only if this task actually removed the entry, so the total is
			// not lowered twice for one file.
			if (remove != null && logger.wouldLog(WARNING_LOG_LEVEL)) {
				long newSize = currentSizeInKiloByte.addAndGet(-file.getRepresentationSize().toKilobyte());
				checkState(newSize >= 0, "New size is %s KB.", newSize);
			}
		}
	}
}
