/*
 * Converts any failure of a pending file future into a FileNotAvailableException carrying the
 * file's hash, for getFile's checked future.
 */
package org.meldevio.verifiercloud.worker.files;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import javax.annotation.Nullable;

import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;

final class ExceptionToFileNotAvailableExceptionFunction implements Function<Exception, FileNotAvailableException> {
	private final HashCode fileHash;

	ExceptionToFileNotAvailableExceptionFunction(HashCode fileHash) {
		this.fileHash = Preconditions.checkNotNull(fileHash);
	}

	@Nullable
	@Override
	public FileNotAvailableException apply(@Nullable Exception input) {
		// The incoming exception, possibly null, is passed along with the hash.
		return new FileNotAvailableException(fileHash, input);
	}
}
