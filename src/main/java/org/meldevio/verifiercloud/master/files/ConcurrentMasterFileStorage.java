/*
 * Contract for a hash-keyed file storage whose reads are asynchronous: content comes back as a
 * future, while initialization, known checks, adds and storage information stay synchronous.
 */
package org.meldevio.verifiercloud.master.files;

import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.global.file_storage.FileStorage;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.info.FileStorageInformation;

public interface ConcurrentMasterFileStorage extends FileStorage<HashCode> {

	@Override
	void initializeFileStorage(Path baseWorkingDir) throws IOException;

	@Override
	boolean isFileKnown(HashCode fileHash);

	HashCode addFile(FileContent fileContent) throws IOException;

	@Override
	FileStorageInformation getFileStorageInformation();

	/**
	 * Retrieval may finish after the call returns; callers wait on the future or listen to it.
	 */
	ListenableFuture<FileContent> getFileContent(HashCode fileHash);
}
