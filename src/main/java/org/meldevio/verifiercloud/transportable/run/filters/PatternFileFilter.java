package org.meldevio.verifiercloud.transportable.run.filters;

import com.google.common.base.Preconditions;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;

@Immutable
public class PatternFileFilter implements FileFilter {

  private static final long serialVersionUID = 6132979932639445297L;
  /**
   * This field is transient, so it is null after deserialisation. getMatcher rebuilds it on first
   * use.
   */
  private transient PathMatcher matcher;
  private final String pattern;

  /**
   * Create a new PatternFileFilter, uses the path matcher of the default file system.
   */
  private PatternFileFilter(String pattern) {
    this.pattern = Preconditions.checkNotNull(pattern);
    // Building the matcher eagerly makes an invalid pattern fail here rather than at the first
    // match.
    getMatcher(); //matcher is initialized  for exception throwing
  }

  /**
   * Create a new {@link PatternFileFilter} that takes a regular
   * expression to search for files.
   */
  public static PatternFileFilter forRegexp(final String regexp) {
    // The prefix selects the syntax understood by FileSystem.getPathMatcher.
    return new PatternFileFilter("regexp:" + regexp);
  }

  /**
   * Create a new {@link PatternFileFilter} that takes a wildcard
   * pattern to search for files.
   */
  public static PatternFileFilter forWildcardPattern(String pattern) {
    return new PatternFileFilter("glob:" + pattern);
  }

  @Override
  public boolean isFileMatched(final FileAtRelativePath fileAtRelativePath) {
    // The path is parsed with the default file system, so separators follow the platform.
    return getMatcher()
        .matches(Paths.get(fileAtRelativePath.getRelativePathString()));
  }

  private PathMatcher getMatcher() {
    Preconditions.checkState(pattern != null);
    // The matcher is created lazily, once per instance and again after deserialisation.
    if (matcher == null) {
      matcher = FileSystems.getDefault().getPathMatcher(pattern);
    }
    return matcher;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "[" + pattern + "]";
  }
}
