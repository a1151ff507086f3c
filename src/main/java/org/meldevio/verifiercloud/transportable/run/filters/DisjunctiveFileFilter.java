/*
 * Accepts a file as soon as any contained filter accepts it, testing the filters in the order
 * given. With no filters it rejects every file. Equality and hashing use the filter list, so
 * instances built from equal filters in the same order are equal.
 */
package org.meldevio.verifiercloud.transportable.run.filters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;

/**
 * {@link DisjunctiveFileFilter} combines multiple
 * {@link FileFilter}s with an OR Filter logic.
 * A file is matched when one of the contained {@link FileFilter}s matches.
 * 
 */
@Immutable
public class DisjunctiveFileFilter implements FileFilter{

	private static final long serialVersionUID = -8633795907869651250L;
	private final Collection<FileFilter> fileFilters;
	
	public DisjunctiveFileFilter(Collection<FileFilter> fileFilters) {
		Preconditions.checkNotNull(fileFilters);
		// The copy keeps later changes to the argument from reaching this filter and fixes the
		// order in which filters are tested.
		this.fileFilters = ImmutableList.copyOf(fileFilters);
	}
	
	@Override
	public boolean isFileMatched(FileAtRelativePath file) {
		// Checked first, so a null file fails even when the list is empty or the first filter
		// would not look at it.
		Preconditions.checkNotNull(file);
		for (FileFilter fileFilter : fileFilters) {
			if(fileFilter.isFileMatched(file)){
				return true;
			}
		}
		return false;
	}

	@VisibleForTesting
	public Collection<FileFilter> getFileFilters() {
		// Returns the immutable copy, so callers cannot change which filters are applied.
		return fileFilters;
	}

	@Override
	public int hashCode() {
		return this.fileFilters.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (!(other instanceof DisjunctiveFileFilter)) {
			return false;
		}
		DisjunctiveFileFilter that = (DisjunctiveFileFilter) other;
		return this.fileFilters.equals(that.fileFilters);
	}

	
}
