package org.meldevio.verifiercloud.transportable.filecontent;

import com.google.common.hash.HashCode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * This interface represents contents of files.
 */
@Immutable
public interface FileContent extends Serializable
{

    /**
     * Hash of the uncompressed content, whatever the representation. Representation file names
     * begin with it, and EmptyFileContent decides equality by it alone.
     */
    HashCode getFileHash();

    /**
     * Returns the size of the (uncompressed) file.
     * 
     * @return Size of the file that adheres to this hash.
     */
    MemoryUnit getFileSize();
    
    /**
     * Returns the size of the file contents in the underlying representation.
     * @return the size of the file contents as in the underlying representation.
     */
    MemoryUnit getRepresentationSize();

    /**
     * This method stores this file on the specified path.
     * 
     * @param targetPath The pointer to the file to write to. Parent must exist as
     * directory.
     * @throws IOException If the writing of the file fails it throws IOException.
     */
    void writeToPath(final Path targetPath) throws IOException;
    
    /**
     * Write the file to a full representation, as per the specific implementations
     * definition of "representation".
     * 
     * @param targetDir The directory (must exist) to write the serialised file in.
     * @return The path to the serialised file. File name starts with the hash of the
     *          file, followed by an underscore and size information.
     * @throws IOException
     */
    Path writeRepresentationToPath(Path targetDir) throws IOException;

    /**
     * This method returns the content of the file wrapped by this object as a
     * {@link String}.
     * 
     * @return The content of the file wrapped by this object as a {@link String}.
     */
    String getContent();

    /**
     * This method returns the content of the file wrapped by this object as a
     * {@link ByteSource}.
     * 
     * @return The content of the file wrapped by this object as a {@link ByteSource}.
     */
    ByteSource getContentAsByteSource();

}
