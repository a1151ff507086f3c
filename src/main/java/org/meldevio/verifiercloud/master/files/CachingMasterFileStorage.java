/*
 * Stores files on disk through a representation storage and keeps decoded contents in a memory
 * cache whose values the garbage collector may drop. A read first asks the disk storage whether
 * the hash is known, then takes the content from the cache, which loads it from disk on a miss. An
 * add places the content in the cache and then writes it to disk. The storage must be initialized,
 * which also indexes it, before files are checked or added.
 */
package org.meldevio.verifiercloud.master.files;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.HashCode;
import com.google.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.file_storage.RepresentationFileStorage;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.filecontent.CorruptedFileException;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;

public class CachingMasterFileStorage implements MasterFileStorage {
	private final Logger logger;
	private final RepresentationFileStorage genericFileStorage;

	/**
	 * Cache loader that reads and decodes the stored representation of a hash; each failure
	 * becomes FileNotAvailableException, which the cache hands to getFileContent wrapped in
	 * ExecutionException.
	 */
	private final class GetFileContentCallable extends CacheLoader<HashCode, FileContent> {
		@Override
		public FileContent load(HashCode fileHash) throws Exception {
			checkNotNull(fileHash);

			if (!genericFileStorage.isFileKnown(fileHash)) {
				throw new FileNotAvailableException(fileHash);
			}

			Path file = genericFileStorage.getFileRepresentationFromStorage(fileHash);

			try {
				return FileUtils.getFileContentFromRepresentation(file, true);

			} catch (CorruptedFileException | IllegalArgumentException e) {
				logger.logf(Level.SEVERE, e, "File at path %s is coruppted: %s.",
						file, e.getMessage());
				// The corrupted representation is dropped from storage before the failure is
				// reported.
				genericFileStorage.removeFile(fileHash);

				throw new FileNotAvailableException(fileHash);

			} catch (IOException e) {
				logger.logf(Level.SEVERE, e, "IOException when reading file from %s: %s",
						getClass().getSimpleName(), e.getMessage());
				throw new FileNotAvailableException(fileHash);
			}
		}
	}

	/**
	 * Soft values let the garbage collector reclaim contents under memory pressure; a reclaimed
	 * entry is simply loaded again from disk on the next get.
	 */
	private final LoadingCache<HashCode, FileContent> fileCache = CacheBuilder.newBuilder()
			.softValues()
			.build(new GetFileContentCallable());

	@Inject
	public CachingMasterFileStorage(Logger logger) {
		this.logger = checkNotNull(logger);
		genericFileStorage = new RepresentationFileStorage(true, logger);
	}

	@Override
	public void initializeFileStorage(Path baseWorkingDir) throws IOException {
		genericFileStorage.initializeFileStorage(baseWorkingDir);
		// Indexing depends on the initialized storage, so it must follow initializeFileStorage.
		genericFileStorage.indexFiles();
	}

	@Override
	public boolean isFileKnown(HashCode fileHash) {
		genericFileStorage.checkIsInitialized();

		return genericFileStorage.isFileKnown(fileHash);
	}

	@Override
	public HashCode addFile(FileContent fileContent) throws IOException {
		genericFileStorage.checkIsInitialized();

		// The content goes into the cache before the disk write, so a later read avoids decoding
		// it. Reads still check the disk index first, so this entry is served only once the
		// storage reports the hash as known.
		fileCache.put(fileContent.getFileHash(), fileContent);
		return genericFileStorage.addFile(fileContent);
	}

	@Override
	public FileStorageInformation getFileStorageInformation() {
		return genericFileStorage.getFileStorageInformation();
	}

	@Override
	public FileContent getFileContent(HashCode fileHash) throws FileNotAvailableException {
		checkNotNull(fileHash);

		// Checking the disk index first keeps the cache from serving, or trying to load, hashes
		// that the storage does not hold.
		if (!genericFileStorage.isFileKnown(fileHash)) {
			throw new FileNotAvailableException(fileHash);
		}

		try {
			return fileCache.get(fileHash);
		} catch (ExecutionException e) {
			// Loader failures arrive here wrapped; the original cause is kept on the new
			// exception.
			throw new FileNotAvailableException(fileHash, e);
		}
	}
}
