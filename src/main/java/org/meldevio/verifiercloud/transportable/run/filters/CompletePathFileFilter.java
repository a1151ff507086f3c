/*
 * Matches a file only when its relative path string equals the stored path exactly, without
 * normalizing or patterns. The three constructors turn a string, a Path or a RelativePath into
 * that one string.
 */
package org.meldevio.verifiercloud.transportable.run.filters;

import java.nio.file.Path;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;

@Immutable
public class CompletePathFileFilter implements FileFilter {

	private static final long serialVersionUID = -2710276782371697956L;
	final String path;

	public CompletePathFileFilter(String path) {
		this.path = path;
	}

	public CompletePathFileFilter(Path path) {
		this.path = path.toString();
	}

	public CompletePathFileFilter(RelativePath workerResultFile) {
		this.path = workerResultFile.getRelativePath();
	}

	@Override
	public boolean isFileMatched(FileAtRelativePath file) {
		// This is a plain string comparison: a stored "a/b.txt" matches "a/b.txt" but not
		// "./a/b.txt" or "A/b.txt".
		return file.getRelativePathString().equals(path);
	}

	@Override
	public int hashCode() {
		return this.path.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (!(other instanceof CompletePathFileFilter)) {
			return false;
		}
		CompletePathFileFilter that = (CompletePathFileFilter) other;
		// Equality depends only on the path string, which keeps it consistent with hashCode.
		return this.path.equals(that.path);
	}
}
