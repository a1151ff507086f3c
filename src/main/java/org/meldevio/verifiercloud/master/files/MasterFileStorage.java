package org.meldevio.verifiercloud.master.files;

import com.google.common.hash.HashCode;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.file_storage.FileStorage;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

/**
 * Synchronous file storage keyed by file hash. getFileContent blocks until the content has been
 * read.
 */
public interface MasterFileStorage extends FileStorage<HashCode> {

	/**
	 * Returns the content of a file stored in the file storage.
	 *
	 * @param fileHash the file hash
	 * @return the file as {@link FileContent}.
	 * @throws FileNotAvailableException in case the content is not available for any reason
	 */
	public FileContent getFileContent(HashCode fileHash) throws FileNotAvailableException;
}
