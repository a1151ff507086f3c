/*
 * Filter that rejects every file, the counterpart of AllFileFilter. A null file throws
 * NullPointerException instead of returning false.
 */
package org.meldevio.verifiercloud.transportable.run.filters;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;

@Immutable
public class NoneFileFilter implements FileFilter {

	private static final long serialVersionUID = -1238738419519274189L;

	@Override
	public boolean isFileMatched(FileAtRelativePath file) {
		Preconditions.checkNotNull(file);
		return false;
	}

	@Override
	public int hashCode() {
		// All instances are equal to each other, so they share one constant hash code.
		return 43;
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof NoneFileFilter);
	}
}
