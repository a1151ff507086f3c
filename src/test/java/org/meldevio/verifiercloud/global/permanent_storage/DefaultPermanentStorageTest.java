/*
 * Checks that DefaultPermanentStorage manages a directory of configuration files. initialize
 * creates the directory, and parseFile is refused before initialize. When a file is missing,
 * parseFile first writes the parser's default content and then parses it. write replaces a file
 * without leaving extra files, and parse errors come out as PermanentStorageReadException. The
 * file name must not contain a subdirectory, and initialize may be called only once.
 */
package org.meldevio.verifiercloud.global.permanent_storage;

import com.google.common.base.Charsets;
import com.google.common.io.CharSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageReadException;
import org.meldevio.verifiercloud.global.util.FileUtils;

public class DefaultPermanentStorageTest {

  private final Logger logger = LoggerBuilder.create().build();
  private Path tempDir;
  private Path storagePath;

  @Before
  public void setUp() throws IOException {
    tempDir = Files.createTempDirectory("vcloud-test-DefaultPermanentStorageTest");
    // The path is nested two levels deep, so initialize must create the parent directory too.
    storagePath = tempDir.resolve("config/master");
  }

  @After
  public void tearDown() throws IOException {
    FileUtils.deleteDirectory(tempDir, logger);
  }

  @Test
  public void testMissingFileIsCreatedWithDefaultsAndWrittenAtomically() throws Exception {
    DefaultPermanentStorage storage = new DefaultPermanentStorage(storagePath, logger);
    storage.initialize();
    Assert.assertTrue(Files.isDirectory(storagePath));

    TextParser parser = new TextParser();
    // master.cfg does not exist yet, so the parser's default "default\n" is stored first and then
    // parsed.
    storage.parseFile("master.cfg", parser);
    Assert.assertEquals("default\n", parser.getParseResult());
    Assert.assertEquals("default\n", read(storagePath.resolve("master.cfg")));

    storage.write("master.cfg", "changed\n", parser);
    storage.parseFile("master.cfg", parser);
    Assert.assertEquals("changed\n", parser.getParseResult());
    // Exactly one file remains after the write, so no temporary copy is left beside master.cfg.
    try (java.util.stream.Stream<Path> files = Files.list(storagePath)) {
      Assert.assertEquals(1, files.count());
    }

    // The file is changed on disk outside the storage. The next parse reads it afresh, and the
    // parser's ParseException surfaces as PermanentStorageReadException.
    Files.write(storagePath.resolve("master.cfg"), "bad\n".getBytes(Charsets.UTF_8));
    try {
      storage.parseFile("master.cfg", parser);
      Assert.fail();
    } catch (PermanentStorageReadException expected) {
    }

    // Asking for a subdirectory creates it.
    storage.getDirectory("crash_reports");
    Assert.assertTrue(Files.isDirectory(storagePath.resolve("crash_reports")));
  }

  @Test
  public void testUsageRules() throws Exception {
    DefaultPermanentStorage storage = new DefaultPermanentStorage(storagePath, logger);
    try {
      storage.parseFile("master.cfg", new TextParser());
      Assert.fail();
    } catch (IllegalStateException expected) {
    }
    storage.initialize();
    try {
      storage.initialize();
      Assert.fail();
    } catch (IllegalStateException expected) {
    }
    try {
      // A name with a path separator is refused with IllegalArgumentException.
      storage.parseFile("sub/master.cfg", new TextParser());
      Assert.fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test(expected = PermanentStorageException.class)
  public void testStoragePathMustNotBeAFile() throws Exception {
    Files.createDirectories(storagePath.getParent());
    // A plain file at the storage path makes initialize fail with PermanentStorageException.
    Files.createFile(storagePath);
    new DefaultPermanentStorage(storagePath, logger).initialize();
  }

  private static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), Charsets.UTF_8);
  }

  /**
   * Keeps the whole text; a file holding "bad" does not parse.
   */
  private static class TextParser implements StorageFileParser<String> {
    /**
     * Holds the last text read. It is assigned before the check, so it holds the content even when
     * the parse fails.
     */
    private String text;

    @Override
    public void parse(CharSource source, String sourceName) throws ParseException, IOException {
      text = source.read();
      if (text.startsWith("bad")) {
        throw new ParseException(sourceName, 0);
      }
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
      // The storage calls this form when it creates a missing file.
      write(outputStream, "default\n");
    }

    @Override
    public void write(OutputStream outputStream, String content) throws IOException {
      outputStream.write(content.getBytes(Charsets.UTF_8));
    }

    @Override
    public String getParseResult() {
      return text;
    }
  }
}
