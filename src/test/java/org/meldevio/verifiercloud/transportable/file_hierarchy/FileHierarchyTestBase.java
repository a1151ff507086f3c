/*
 * Abstract JUnit base that checks any FileHierarchy implementation a subclass builds through
 * getFileHierarchy(files, argumentFile). Each test makes DefaultFileAtRelativePath entries whose
 * hashes come from one static counter, so no two hashes repeat across tests. The tests check null
 * rejection, equality of hierarchies built from the same input, a Java serialization round trip,
 * rejection of duplicate paths and of file/directory clashes, a read-only iterator, and the entry
 * count for a large input. The private one-argument overload pairs a file with an empty list.
 */
package org.meldevio.verifiercloud.transportable.file_hierarchy;

import com.google.common.base.Charsets;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;

/**
 * A unit test for a specific implementation of the {@code FileHierarchy} interface.
 */
public abstract class FileHierarchyTestBase {

  /**
   * Goes through the private overload, so the implementation gets an empty list and a null
   * argumentFile and must throw NullPointerException.
   */
  @Test(expected = NullPointerException.class)
  public void listOfFilesNull() {
    getFileHierarchy(null);
  }

  @Test
  public void testEquals() {
    // The same list and file objects build two separate hierarchies, so they can only be equal if
    // equals compares content rather than identity.
    ArrayList<FileAtRelativePath> files = Lists.newArrayList();
    files.add(new DefaultFileAtRelativePath(createHashCode(), "foo"));
    files.add(new DefaultFileAtRelativePath(createHashCode(), "bar"));
    DefaultFileAtRelativePath file = new DefaultFileAtRelativePath(createHashCode(), "test");
    FileHierarchy fileHierarchy1 = getFileHierarchy(files, file);
    FileHierarchy fileHierarchy2 = getFileHierarchy(files, file);

    Assert.assertEquals(fileHierarchy1, fileHierarchy2);
  }

  @Test
  public void testSerialization() throws IOException, ClassNotFoundException {
    FileAtRelativePath fileAtRelativePath = new DefaultFileAtRelativePath(createHashCode(), "path");
    List<FileAtRelativePath> files = Lists.newArrayList(fileAtRelativePath);
    DefaultFileAtRelativePath file = new DefaultFileAtRelativePath(createHashCode(), "test");
    // The nested paths "foo/foo" and "bar/foo" sit next to the flat "path" and "test", so the
    // serialized form must keep directory levels too.
    files.add(new DefaultFileAtRelativePath(createHashCode(), "foo/foo"));
    files.add(new DefaultFileAtRelativePath(createHashCode(), "bar/foo"));

    FileHierarchy fileHierarchy = getFileHierarchy(files, file);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(fileHierarchy);
    // Closing flushes the object stream's buffer, so the byte array holds the complete serialized
    // form.
    oos.close();
    byte[] pickled = out.toByteArray();

    InputStream in = new ByteArrayInputStream(pickled);
    ObjectInputStream ois = new ObjectInputStream(in);
    FileHierarchy deserializedFileHierarchy = (FileHierarchy) ois.readObject();
    // The deserialized copy must equal the original, so every field that equals reads has to
    // survive serialization.
    Assert.assertEquals(fileHierarchy, deserializedFileHierarchy);
  }

  @Test(expected = RuntimeException.class)
  public void testTwoFileHashesWithEqualPath() {
    // Both entries share "path" but have different hashes, with one in the list and one as
    // argumentFile, so the duplicate check must cover both inputs.
    FileAtRelativePath fileAtRelativePath1 = new DefaultFileAtRelativePath(createHashCode(), "path");
    FileAtRelativePath fileAtRelativePath2 = new DefaultFileAtRelativePath(createHashCode(), "path");
    List<FileAtRelativePath> files = Lists.newArrayList(fileAtRelativePath1);
    getFileHierarchy(files, fileAtRelativePath2);
  }

  @Test(expected = RuntimeException.class)
  public void testImmutabilityIterator() throws Exception {
    FileAtRelativePath fileAtRelativePath1 = new DefaultFileAtRelativePath(createHashCode(), "path");
    FileAtRelativePath fileAtRelativePath2 = new DefaultFileAtRelativePath(createHashCode(), "path2");
    List<FileAtRelativePath> files = Lists.newArrayList(fileAtRelativePath1);
    FileHierarchy fileHierarchy = getFileHierarchy(files, fileAtRelativePath2);
    Iterator<FileAtRelativePath> iterator = fileHierarchy.iterator();
    iterator.next();
    // remove is called after next, so only an iterator that refuses removal throws the expected
    // RuntimeException.
    iterator.remove();
  }

  @Test
  public void testCorrectNumberOfFiles() throws Exception {
    // 50000 listed files plus the argument file give 50001 entries. The argument file is included
    // in iteration.
    List<FileAtRelativePath> files = Lists.newArrayList();
    for (int i = 0; i < 50000; i++) {
      // The path is the hex text of a second fresh hash, so all 50001 paths are distinct,
      // single-level names and none can clash.
      DefaultFileAtRelativePath file = new DefaultFileAtRelativePath(createHashCode(), createHashCode().toString());
      files.add(file);
    }
    FileHierarchy fileHierarchy = getFileHierarchy(files,
        new DefaultFileAtRelativePath(createHashCode(), createHashCode().toString()));

    // FluentIterable.size walks the whole iterator, so this also checks that iteration ends.
    Assert.assertEquals(50001L, FluentIterable.from(fileHierarchy).size());
  }

  @Test(expected = RuntimeException.class)
  public void testRunWith50000FilesCollisionDirAndFile() {
    String commonPathPrefix = "foo/bar";
    List<FileAtRelativePath> files = Lists.newArrayList();
    for (int i = 0; i < 50000; i++) {
      HashCode fileHash = createHashCode();
      // With i % 133 as the middle level, only 133 directories exist, for example i = 12 and i =
      // 145 both go under "foo/bar/12/".
      String path = String.format("%s/%d/%s", commonPathPrefix, i % 133, fileHash.toString());
      FileAtRelativePath farp = new DefaultFileAtRelativePath(fileHash, path);
      files.add(farp);
    }
    // "foo/bar/12" names a file where the loop already created a directory, so the implementation
    // must throw.
    FileAtRelativePath collisionPath = new DefaultFileAtRelativePath(
        createHashCode(),
        commonPathPrefix + "/12");
    getFileHierarchy(files, collisionPath);
  }

  /**
   * Static and never reset, so every call in every test yields a distinct hash. The value is the
   * SHA-1 of the decimal counter string, for example "0" then "1".
   */
  private static int hashCounter = 0;

  protected HashCode createHashCode() {
    // The post-increment means the first call hashes "0" and the next call hashes "1".
    return HashUtils.getSha1Hash(String.valueOf(hashCounter++).getBytes(Charsets.UTF_8));
  }

  /**
   * argumentFile is added to the hierarchy together with files. Implementations must reject
   * duplicate paths and file/directory clashes.
   */
  protected abstract FileHierarchy getFileHierarchy(
      Collection<FileAtRelativePath> files,
      FileAtRelativePath argumentFile);

  /**
   * The new, empty ArrayList means the hierarchy holds only arguementFile.
   */
  private FileHierarchy getFileHierarchy(FileAtRelativePath arguementFile) {
    return getFileHierarchy(new ArrayList<FileAtRelativePath>(), arguementFile);
  }

}
