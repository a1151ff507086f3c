package org.meldevio.verifiercloud.transportable.run.filters;

import java.io.Serializable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;

/**
 * A FileFilter is used to filter a file hierarchy according to 
 * a provided criteria.
 */
public interface FileFilter extends Serializable{

	/**
	 * Check if this FileFilter matches the given relative file.
	 * @return <code>true</code> if the filter accepts the file, <code>false</code> otherwise.
	 */
	public boolean isFileMatched(FileAtRelativePath file);

}
