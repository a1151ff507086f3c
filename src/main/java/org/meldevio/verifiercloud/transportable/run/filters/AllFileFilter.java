/*
 * Filter that accepts every file; only a null file is rejected, and it throws
 * NullPointerException.
 */
package org.meldevio.verifiercloud.transportable.run.filters;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;

@Immutable
public final class AllFileFilter implements FileFilter {

	private static final long serialVersionUID = -3863815755154943189L;
	
	@Override
	public boolean isFileMatched(FileAtRelativePath file) {
		Preconditions.checkNotNull(file);
		return true;
	}

	@Override
	public int hashCode() {
		// All instances are equal to each other, so they must share one constant hash code.
		return 42;
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof AllFileFilter);
	}

}
