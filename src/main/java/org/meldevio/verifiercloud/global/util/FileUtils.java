/*
 * Static helpers for deleting files and directory trees, listing files recursively, and choosing
 * which FileContent class wraps a file. getFileContent picks the class for a local file from its
 * extension and size. On Windows it first rewrites text files with Unix line endings.
 * getFileContentFromRepresentation makes a similar choice for a file already in representation
 * form, where only a zip extension and the size matter. Both compare the size with the same limit
 * and take the extension from getExtension.
 */
package org.meldevio.verifiercloud.global.util;

import com.google.common.base.Charsets;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.List;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.filecontent.BigFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.BigZipFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.CorruptedFileException;
import org.meldevio.verifiercloud.transportable.filecontent.DefaultFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.EmptyFileContent;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.filecontent.ZipFileContent;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public final class FileUtils {

  /**
   * Written after every line, the last one included, when a text file is rewritten on Windows.
   */
  private static final String UNIX_NEWLINE = "\n";

  // Files of this size or larger are handled as big file contents.
  private static final long STRONG_COMPRESSION_LIMIT_BYTE =
      MemoryUnit.megabyte(25L).toByte();

  /**
   * Files with these extensions get DefaultFileContent or BigFileContent, skipping the line-ending
   * rewrite and the zip content classes; matching is case-sensitive, so ZIP does not count.
   */
  private static final Collection<String> COMPRESSED_FILE_ENDINGS =
      ImmutableSet.of("jar", "zip", "gz", "bz2", "hprof");

  /**
   * Only these extensions are rewritten with Unix line endings, and only on Windows.
   */
  private static final Collection<String> TEXT_FILE_ENDINGS =
      ImmutableSet.of("java", "py", "txt", "sh", "xml", "c", "i");


  /**
   * Returns a path matcher for the given glob pattern.
   */
  public static PathMatcher getPathMatcherFromGlobPattern(String pGlobPattern) {
    // The pattern must match the whole path given to matches, and * does not cross directory
    // boundaries, so *.java matches Foo.java but not src/Foo.java.
    return FileSystems.getDefault().getPathMatcher("glob:" + pGlobPattern);
  }

  public static void deleteFileIfItExists(final Path pPathToFile) throws IOException {
    if (Files.exists(pPathToFile)) {
      try {
        Files.delete(pPathToFile);
      } catch (IOException e) {
        // If the delete failed but the file is gone anyway, for example removed by another process
        // in between, the error is dropped; it is rethrown only while the file still exists.
        if (Files.exists(pPathToFile)) {
          throw e;
        }
      }
    }
  }

  public static MemoryUnit deleteDirectory(Path pDir, Logger pLogger)
      throws IOException {

    DirDeleter deleter = new DirDeleter(pLogger);
    Files.walkFileTree(pDir, deleter);
    return deleter.getDeletedFileSize();
  }

  public static List<Path> recursiveFileList(Path pStart) throws IOException{
    final List<Path> result = Lists.newArrayList();

    // Only entries passed to visitFile are collected, not the directories themselves; an entry
    // that cannot be visited is skipped and the walk goes on.
    Files.walkFileTree(pStart, new FileVisitor<Path>() {

      @Override
      public FileVisitResult preVisitDirectory(Path dir,
          BasicFileAttributes attrs) throws IOException {

        // This is executed on every directory we want to enter
        // We always want to enter dirs.
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
          throws IOException {
        result.add(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc)
          throws IOException {

        //TODO exception handling
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc)
          throws IOException {
        return FileVisitResult.CONTINUE;
      }
    });

    return result;
  }

  public static FileContent getFileContentFromRepresentation(final Path pFile, final boolean pSkipRehashing)
      throws IOException, CorruptedFileException {

    // An empty file is handled before the extension is checked, so an empty zip file also becomes
    // EmptyFileContent.
    final long fileSizeByte = Files.size(pFile);
    if (fileSizeByte == 0) {
      return EmptyFileContent.fromRepresentation(pFile);
    }

    String fileExtension = getExtension(pFile.getFileName().toString());
    // Only the exact lowercase extension zip selects the zip classes; other compressed endings
    // take the default classes here.
    if (fileExtension.equals("zip")) {
      if (fileSizeByte < STRONG_COMPRESSION_LIMIT_BYTE) {
        return ZipFileContent.fromRepresentation(pFile, pSkipRehashing);
      } else {
        return BigZipFileContent.fromRepresentation(pFile, pSkipRehashing);
      }
    } else {
      if (fileSizeByte < STRONG_COMPRESSION_LIMIT_BYTE) {
        return DefaultFileContent.fromRepresentation(pFile, pSkipRehashing);
      } else {
        return BigFileContent.fromRepresentation(pFile, pSkipRehashing);
      }
    }
  }

  public static FileContent getFileContent(Path pFile) throws IOException {
    long fileSizeByte = Files.size(pFile);
    String fileExtension = getExtension(pFile.getFileName().toString());

    // Compressed endings are checked before the zero-size test, so an empty .gz still becomes
    // DefaultFileContent rather than EmptyFileContent.
    if (COMPRESSED_FILE_ENDINGS.contains(fileExtension)) {
      if (fileSizeByte < STRONG_COMPRESSION_LIMIT_BYTE) {
        return DefaultFileContent.fromPath(pFile);
      } else {
        return BigFileContent.fromPath(pFile);
      }
    }

    Path sourceFile;
    boolean temporaryFile = false;
    // Example: on Windows, notes.txt is copied to a temp file with \n line endings and the content
    // is built from that copy; on other systems the file is used directly.
    if (StandardSystemProperty.OS_NAME.value().startsWith("Win")
        && TEXT_FILE_ENDINGS.contains(fileExtension)) {

      sourceFile = createTemporaryfileWithUnixLineEndings(pFile);
      temporaryFile = true;
    } else {
      sourceFile = pFile;
    }


    FileContent fileContent = null;
    try {
      if (fileSizeByte == 0) {
        fileContent = new EmptyFileContent();
      } else if (fileSizeByte < STRONG_COMPRESSION_LIMIT_BYTE) {
        fileContent = ZipFileContent.fromPath(sourceFile, -1);
      } else {
        fileContent = BigZipFileContent.fromPath(sourceFile, true);
      }
    } finally {
      // If the file is a temporary file, we just can delete it now.
      if (temporaryFile) {
        // Once building the content from the copy has finished or failed, the copy is no longer
        // needed.
        Files.delete(sourceFile);
      }
    }

    return fileContent;
  }

  /**
   * Reads the file as UTF-8 line by line and writes each line followed by \n, so \r\n and lone \r
   * endings become \n and a missing final newline is added. Input that is not valid UTF-8 makes
   * reading fail with an IOException. The caller must delete the returned temp file.
   */
  private static Path createTemporaryfileWithUnixLineEndings(Path pFile)
      throws IOException {

    Path linuxFile =
        Files.createTempFile("vcloud-FileUtils-createTemporaryfileWithUnixLineEndings", ".tmp");
    try (BufferedReader reader = Files.newBufferedReader(pFile, Charsets.UTF_8)) {
      try (BufferedWriter writer = Files.newBufferedWriter(linuxFile, Charsets.UTF_8)) {
        String line = reader.readLine();

        while (line != null ) {
          writer.write(line);
          writer.write(UNIX_NEWLINE);

          line = reader.readLine();
        }
      }
    }
    return linuxFile;
  }


  /**
   * Returns the text after the last dot. Examples: archive.tar.gz gives gz, while .bashrc and
   * Makefile give an empty string, since a dot at index 0 or no dot at all counts as no extension.
   */
  private static String getExtension(String pPathToFile) {
    int indexOfPoint = pPathToFile.lastIndexOf('.');

    if (indexOfPoint > 0) {
      return pPathToFile.substring(indexOfPoint + 1);
    }
    return "";
  }
}
