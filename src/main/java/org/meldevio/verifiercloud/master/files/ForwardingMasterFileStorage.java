/*
 * Stores files on disk through a representation storage and decodes a file from disk on every
 * read, with no cache. A read checks that the hash is known, locates its stored representation and
 * decodes it. A corrupted representation is logged and removed, and any read failure surfaces as
 * FileNotAvailableException. Initialization also indexes the storage and must come before checks
 * and adds.
 */
package org.meldevio.verifiercloud.master.files;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.hash.HashCode;
import com.google.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.file_storage.RepresentationFileStorage;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.filecontent.CorruptedFileException;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;

public class ForwardingMasterFileStorage implements MasterFileStorage {
	private final Logger logger;
	private final RepresentationFileStorage genericFileStorage;

	@Inject
	public ForwardingMasterFileStorage(Logger logger) {
		this.logger = checkNotNull(logger);
		genericFileStorage = new RepresentationFileStorage(true, logger);
	}

	@Override
	public void initializeFileStorage(Path baseWorkingDir) throws IOException {
		genericFileStorage.initializeFileStorage(baseWorkingDir);
		// Indexing depends on the initialized storage, so it runs second.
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

		return genericFileStorage.addFile(fileContent);
	}

	@Override
	public FileStorageInformation getFileStorageInformation() {
		return genericFileStorage.getFileStorageInformation();
	}

	@Override
	public FileContent getFileContent(HashCode fileHash) throws FileNotAvailableException {
		checkNotNull(fileHash);

		// Unknown hashes fail before any path lookup or disk read.
		if (!genericFileStorage.isFileKnown(fileHash)) {
			throw new FileNotAvailableException(fileHash);
		}

		Path file = genericFileStorage.getFileRepresentationFromStorage(fileHash);

		try {
			// Both a CorruptedFileException and an IllegalArgumentException from decoding are
			// treated as corruption.
			return FileUtils.getFileContentFromRepresentation(file, true);

		} catch (CorruptedFileException | IllegalArgumentException e) {
			logger.logf(Level.SEVERE, e, "File at path %s is coruppted: %s.",
					file, e.getMessage());
			// The corrupted representation is dropped from storage before the failure is reported.
			genericFileStorage.removeFile(fileHash);

			throw new FileNotAvailableException(fileHash);

		} catch (IOException e) {
			logger.logf(Level.SEVERE, e, "IOException when reading file from %s: %s",
					getClass().getSimpleName(), e.getMessage());
			// Unlike corruption, a read error leaves the stored file in place, so a later read
			// tries it again.
			throw new FileNotAvailableException(fileHash);
		}
	}
}
