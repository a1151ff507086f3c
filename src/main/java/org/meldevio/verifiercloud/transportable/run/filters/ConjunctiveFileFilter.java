/*
 * Accepts a file only when every contained filter accepts it. The filters are checked in the given
 * order, and checking stops at the first rejection. An empty collection accepts every file.
 */
package org.meldevio.verifiercloud.transportable.run.filters;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;

/**
 * Filter returns true if <b>all</b> filters match.
 */
@Immutable
public class ConjunctiveFileFilter implements FileFilter {

	private static final long serialVersionUID = -6197151917447204734L;
	private final List<FileFilter> fileFilters;


	public ConjunctiveFileFilter(Collection<FileFilter> fileFilters) {
		Preconditions.checkNotNull(fileFilters);
		// The copy keeps the collection's iteration order and is detached from the caller's
		// collection.
		this.fileFilters = ImmutableList.copyOf(fileFilters);
	}

	@Override
	public boolean isFileMatched(FileAtRelativePath file) {
		for (FileFilter fileFilter : fileFilters) {
			if (!fileFilter.isFileMatched(file)) {
				return false;
			}
		}
		return true;
	}
}
