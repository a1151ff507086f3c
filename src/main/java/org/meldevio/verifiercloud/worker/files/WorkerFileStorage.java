package org.meldevio.verifiercloud.worker.files;

import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.CheckedFuture;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.file_storage.FileStorage;

/**
 * Stores files locally that are needed for runs, identified by their hash.
 */
public interface WorkerFileStorage extends FileStorage<HashCode> {

	/**
	 * Retrieves a {@code Path} to the requested file.
	 * <p>
	 * <b>Note:</b> this method is non-blocking.
	 *
	 * @param fileHash The hash of the file to be retrieved
	 * @return A future that will contain the requested {@code Path}.
	 */
	CheckedFuture<Path, FileNotAvailableException> getFile(HashCode fileHash);

	/**
	 * Reindexes all files known to the file storage.
	 *
	 * @throws IOException If the used file system is unavailable.
	 */
	void indexFiles() throws IOException;
}
