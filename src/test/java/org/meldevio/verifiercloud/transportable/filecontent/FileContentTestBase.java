/*
 * Shared JUnit checks that any FileContent implementation must pass, covering writing to a path,
 * refusing to overwrite, size, equality, text and byte access, Java serialization, and the
 * representation round trip. Subclasses supply the objects through the abstract factory methods. A
 * class-wide temporary directory is registered for deserialization before any test runs, and each
 * test gets its own fresh directory, created in setUp and removed in tearDown.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.processes.ProcessExecutor;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public abstract class FileContentTestBase
{

    private static Path tempDirectory;

    @BeforeClass
    public static void setUpClass() throws Exception
    {
        // A single directory serves the whole test class. It is passed to
        // AbstractFileContent.setDeserializationPath before any test runs and deleted with its
        // contents in tearDownClass.
        tempDirectory = Files.createTempDirectory("vcloud-test-BigFileContentTest-deserialization");
        AbstractFileContent.setDeserializationPath(tempDirectory);
    }
    
    @AfterClass
    public static void tearDownClass() throws Exception
    {
        FileUtils.deleteDirectory(tempDirectory, LoggerBuilder.create().build());
    }

    private Path pathToTempDir;

    /* ---------------------------- TEST CASE -------------------------------- */
    
    @Before
    public void setUp() throws Exception
    {
        // Each test gets a new directory, so fixed names like "somefile" and representation names
        // never collide between tests.
        pathToTempDir = Files.createTempDirectory("vcloud-test-FileContentTestBase");
    }

    @Test
    public void testWriteToPath() throws Exception
    {
        Path targetPath = pathToTempDir.resolve("somefile");
        FileContent fileContent = createFileContent();
        fileContent.writeToPath(targetPath);
        HashCode originalFileHash = fileContent.getFileHash();
        // Passes only if HashUtils.hashFile over the written file gives the same hash that the
        // object reports for itself.
        HashCode actualFileHash = HashUtils.hashFile(targetPath);
        Assert.assertEquals(originalFileHash, actualFileHash);
    }

    @Test(expected = IOException.class)
    public void testOverwrite() throws Exception
    {
        Path path = pathToTempDir.resolve("filename");
        // A failure while preparing the file becomes Assert.fail, so an IOException here cannot
        // satisfy the expected IOException. Only the writeToPath call below should throw it.
        try
        {
            Files.write(path, "some content".getBytes(Charsets.UTF_8));
        } catch (IOException e)
        {
            Assert.fail("This is not part of the test case: " + e.getMessage());
        }
        FileContent fileContent = createFileContent();
        fileContent.writeToPath(path);
    }

    @Test
    public void testFileSize() throws Exception
    {
        String content = "test file content";
        FileContent fileContent = createFileContent(content);
        // The text is plain ASCII, so its 17 characters are 17 UTF-8 bytes and length() equals the
        // byte count.
        Assert.assertEquals(fileContent.getFileSize(), MemoryUnit.bytes(content.length()));
    }

    @Test
    public void testEquals() throws Exception
    {
        String commonFileContent = "test file content";
        FileContent fileContent1 = createFileContent(commonFileContent);
        FileContent fileContent2 = createFileContent(commonFileContent);
        // Two objects built separately from the same text must be equal, so equality cannot rest
        // on identity.
        Assert.assertEquals(fileContent1, fileContent2);
    }

    @Test
    public void testGetFileContent() throws IOException
    {
        FileContent fileContent = createFileContent("some bytes");
        Assert.assertEquals("some bytes", fileContent.getContent());
    }

    @Test
    public void testGetFileContentAsByteSource() throws IOException
    {
        byte[] someBytes = "some bytes".getBytes(Charsets.UTF_8);
        FileContent fileContent = createFileContent(someBytes);

        byte[] readContent = fileContent.getContentAsByteSource().read();
        Assert.assertArrayEquals(someBytes, readContent);
    }
    
    @Test
    public void testSerialization() throws IOException, ClassNotFoundException{
        Path tmpFile = Files.createTempFile("vcloud-test-FileContentTestBase", null);
        FileContent fileContent = createFileContent();
        // Round trip through Java serialization via a temporary file. The copy must be equal to
        // the original and decode to the same text.
        try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(tmpFile))){
            oos.writeObject(fileContent);
        }
        
        FileContent readFileContent;
        try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(tmpFile))) {
            readFileContent = (FileContent) ois.readObject();
        }
        
        Assert.assertEquals(fileContent, readFileContent);
        Assert.assertEquals(fileContent.getContent(), readFileContent.getContent());
        Files.delete(tmpFile);
    }
    
    @Test
    public void testWriteRepresentation() throws IOException, CorruptedFileException{
        // The "ö" takes two UTF-8 bytes, so this 13-character text is 14 bytes long and its
        // character count differs from its byte count.
        FileContent fileContent = createFileContent("jngfkljubdöfg");
        Path file = fileContent.writeRepresentationToPath(pathToTempDir);
        
        FileContent readFileContent = createFileFromRepresentation(file);
        Assert.assertEquals(fileContent, readFileContent);
        
        // Reads the same file a second time through FileUtils.getFileContentFromRepresentation
        // with the flag set to true. That result must also equal the original.
        FileContent readFileContent2 = FileUtils.getFileContentFromRepresentation(file, true);
        Assert.assertEquals(fileContent, readFileContent2);
    }
    
    @After
    public void tearDown() throws Exception
    {
        ProcessExecutor pe = new ProcessExecutor(LoggerBuilder.create().build());
        // Removes the per-test directory and everything written into it by running rm -r through
        // ProcessExecutor.
        pe.executeProcess("rm -r "+ pathToTempDir.toAbsolutePath().toString());
    }
    /* ------------------------- HELPER METHODS ------------------------------ */

    protected abstract FileContent createFileContent() throws IOException;

    protected abstract FileContent createFileContent(final String content)
            throws IOException;

    protected abstract FileContent createFileContent(final byte[] content)
            throws IOException;
    
    /**
     * Rebuilds an object from the representation file that testWriteRepresentation has just
     * written.
     */
    protected abstract FileContent createFileFromRepresentation(final Path file) throws IOException, CorruptedFileException;

    protected Path getPathToTempDir()
    {
        return pathToTempDir;
    }

}
