/*
 * Represents a zero-length file without holding any bytes: its hash, both sizes, its text and its
 * byte source are constants, so every instance behaves the same. The only factory rebuilds an
 * instance from a representation file and accepts it only when the file is empty and its name is
 * exactly the empty-file hash followed by "_0", which is the name writeRepresentationToPath
 * produces. Equality depends only on whether another FileContent reports the empty-file hash.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * Implementation of {@link FileContent} for empty files.
 */
@Immutable
public class EmptyFileContent implements FileContent
{

    private static final long serialVersionUID = 2L;

    /**
     * The hash of the empty file.
     */
    private static final HashCode EMPTY_FILE_HASH =
            HashUtils.getSha1Hash("".getBytes(Charsets.UTF_8));

    /**
     * Name of the representation file, the empty-file hash then "_0". fromRepresentation compares
     * it only against the candidate's own file name, so the directory the file sits in never
     * matters.
     */
    private static final Path FILE_NAME = Paths.get(EMPTY_FILE_HASH + "_"
            + 0);

    private static final String DESCRIPTION = "File["
            + EMPTY_FILE_HASH + "]";
    
    public static EmptyFileContent fromRepresentation(Path file) throws CorruptedFileException, IOException{
        // The size check runs first, so a non-empty file fails with IllegalArgumentException
        // rather than CorruptedFileException. Only an empty file with the wrong name reaches the
        // exception below.
        checkArgument(Files.size(file) == 0);
        if (file.getFileName().equals(FILE_NAME)) {
            return new EmptyFileContent();
        } else {
            throw new CorruptedFileException("Invalid file name of empty file content");
        }
    }

    @Override
    public HashCode getFileHash()
    {
        return EMPTY_FILE_HASH;
    }

    @Override
    public MemoryUnit getFileSize()
    {
        return MemoryUnit.zero();
    }

    @Override
    public MemoryUnit getRepresentationSize()
    {
        return MemoryUnit.zero();
    }

    @Override
    public void writeToPath(Path targetPath) throws IOException
    {
        // Files.write with no open options creates the target or truncates an existing one, and
        // here it writes zero bytes.
        Files.write(targetPath, "".getBytes(Charsets.UTF_8));
    }

    @Override
    public Path writeRepresentationToPath(Path targetDir)
            throws IOException
    {
        checkArgument(Files.isDirectory(targetDir));
        // Builds the same name as FILE_NAME, so a file written here is accepted again by
        // fromRepresentation.
        Path file = targetDir.resolve(EMPTY_FILE_HASH + "_" + 0);
        writeToPath(file);
        return file;
    }

    @Override
    public String getContent()
    {
        return "";
    }

    /**
     * An empty file is equal to any {@link FileContent} whose hash is the hash
     * of the empty file.
     * 
     * @param other Another {@link FileContent} object.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (!(other instanceof FileContent))
        {
            return false;
        }
        FileContent that = (FileContent) other;
        return that.getFileHash().equals(EMPTY_FILE_HASH);
    }

    @Override
    public int hashCode()
    {
        return EMPTY_FILE_HASH.hashCode();
    }

    @Override
    public String toString()
    {
        return DESCRIPTION;
    }

    @Override
    public ByteSource getContentAsByteSource(){
        return ByteSource.empty();
    }

}
