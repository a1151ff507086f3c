package org.meldevio.verifiercloud.transportable.run.filters;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;

/**
 * This FileFilter matches all visible files according to 
 * the standard definition for visible files for UNIX systems.
 */
@Immutable
public class VisibleFileFilter implements FileFilter {

	private static final long serialVersionUID = -7326077882269130695L;

	@Override
	public boolean isFileMatched(FileAtRelativePath file) {
		Path path = Paths.get(file.getRelativePathString());
		// Every name element is checked, so files inside hidden directories are rejected too.
		for (Path token : path) {
			String tokenName = token.toString();
			// ".." is allowed, but a lone "." is not, so "./a" does not match.
			if (tokenName.startsWith(".") && !tokenName.equals("..")) {
				return false;
			}
		}
		return true;
	}
}
