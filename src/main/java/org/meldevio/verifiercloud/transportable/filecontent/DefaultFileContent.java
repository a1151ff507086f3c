package org.meldevio.verifiercloud.transportable.filecontent;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.file.Files.isDirectory;
import static java.nio.file.Files.isRegularFile;
import static java.nio.file.Files.readAllBytes;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * This is a default implementation of {@link FileContent} that keeps the
 * whole, uncompressed content of the file in memory. Objects are immutable
 * objects created by delegating the task to static factory methods.
 */
@Immutable
public class DefaultFileContent extends AbstractFileContent
{

    private static final long serialVersionUID = 2L;

    /**
     * Factory for file stored in the default representation. The contents of
     * the file are read completely, then the hash of this file is computed.
     *
     * @param file The file to wrap.
     * @return A new {@code DefaultFileContent} holding the content of the provided file.
     * @throws IOException
     */
    public static DefaultFileContent fromPath(Path file) throws IOException
    {
        return new DefaultFileContent(file);
    }
    
    /**
     * Factory for file in the default representation, such that reconstruction
     * is done from given file. Hereby, the "representation" is nothing else
     * than the (unpacked) file itself.
     * @param file The path to the file to reconstruct.
     * @return A semantically identical {@link DefaultFileContent} object.
     */
    public static DefaultFileContent fromRepresentation(Path file, boolean skipRehashing) throws IOException, CorruptedFileException{
        // Only regular files are accepted. A directory or a missing path fails with
        // IllegalArgumentException before anything is read.
        checkArgument(isRegularFile(file), "%s is not a regular file.", file);
        // The name must split into exactly two tokens, the hash and then the byte length. This is
        // the "<hash>_<length>" form built by writeRepresentationToPath.
        List<String> tokens = getFileNameTokens(file);
        checkArgument(tokens.size() == 2);
        byte[] fileContent = readAllBytes(file);
        MemoryUnit fileSize = MemoryUnit.bytes(fileContent.length);
        HashCode fileNameHash = HashCode.fromString(tokens.get(0));
        // When rehashing is skipped, only the length in the name is compared with the bytes read.
        // The hash from the name is then adopted as it stands.
        if (skipRehashing) {
            MemoryUnit fileNameSize = MemoryUnit.fromString(tokens.get(1));
            if (fileSize.equals(fileNameSize)) {
                return new DefaultFileContent(fileContent, fileNameHash);
            } else {
                throw new CorruptedFileException(file + " has invalid file size.");
            }
        } else {
            // This path recomputes the hash from the file and compares it with the name. The size
            // token is not checked here.
            HashCode fileHash = HashUtils.hashFile(file);
            if (fileHash.equals(fileNameHash)) {
                return new DefaultFileContent(fileContent, fileNameHash);
            } else {
                throw new CorruptedFileException(file + " has invalid file hash.");
            }
        }
    }

    /**
     * Factory for file stored in the default representation. Content is
     * accessed directly.
     *
     * @param content This source's content.
     * @return A new {@code DefaultFileContent} as in 'direct' representation.
     */
    public static DefaultFileContent fromBytes(byte[] content)
            {
        return new DefaultFileContent(content);
    }

    /**
     * Factory for file stored in the default representation. Content is
     * accessed directly.
     *
     * @param content This file's content as a string. Characters are
     * interpreted in UTF-8.
     * @return A new {@code DefaultFileContent} as in 'directly' representation.
     */
    public static DefaultFileContent fromString(String content)
            {
        return new DefaultFileContent(content);
    }

    private final byte[] fileContent;

    private final HashCode fileHash;

    private DefaultFileContent(Path pathToFile) throws IOException
    {
        checkNotNull(pathToFile);
        checkArgument(isRegularFile(pathToFile), "%s is not a regular file.",
                pathToFile);
        fileContent = readAllBytes(pathToFile);
        fileHash = HashUtils.getSha1Hash(fileContent);
    }
    
    /**
     * Takes the hash as given and computes nothing from the bytes. Callers must pass the hash that
     * belongs to this content.
     */
    private DefaultFileContent(byte[] fileContent, HashCode fileHash) throws IOException{
        this.fileContent = checkNotNull(fileContent);
        this.fileHash = checkNotNull(fileHash);
    }

    private DefaultFileContent(byte[] fileContent)
    {
        this.fileContent = checkNotNull(fileContent);
        this.fileHash = HashUtils.getSha1Hash(fileContent);
    }

    /**
     * The string is encoded as UTF-8, so sizes count bytes, not characters. For example, "ö" adds
     * two bytes.
     */
    private DefaultFileContent(String fileContent)
    {
        this(fileContent.getBytes(Charsets.UTF_8));
    }

    @Override
    public HashCode getFileHash()
    {
        return fileHash;
    }

    @Override
    public MemoryUnit getFileSize()
    {
        return MemoryUnit.bytes(fileContent.length);
    }

    /**
     * The content is stored uncompressed, so the representation size always equals the file size.
     */
    @Override
    public MemoryUnit getRepresentationSize()
    {
        return MemoryUnit.bytes(fileContent.length);
    }

    @Override
    public void writeToPath(Path targetPath) throws IOException
    {
        // CREATE_NEW makes this fail with an IOException if the target already exists.
        // testOverwrite relies on that.
        Files.write(targetPath, fileContent, StandardOpenOption.CREATE_NEW);
    }

    @Override
    public Path writeRepresentationToPath(Path targetDir)
            throws IOException
    {
        checkArgument(isDirectory(targetDir));
        // For example, 17 bytes give "<hash>_17". fromRepresentation parses exactly these two
        // tokens back.
        String fileName = String.format("%s_%s", fileHash, fileContent.length);
        Path file = targetDir.resolve(fileName);
        writeToPath(file);
        return file;
    }

    @Override
    public String getContent()
    {
        // The bytes are decoded as UTF-8, matching the encoding used by fromString.
        return new String(fileContent, Charsets.UTF_8);
    }

    @Override
    public ByteSource getContentAsByteSource()
    {
        return ByteSource.wrap(fileContent);
    }

}
