/*
 * Holds a file's content in memory as one deflate-compressed array, together with the uncompressed
 * size and hash taken before compressing. Content can come from a path, a byte array or a UTF-8
 * string, compressed at a chosen or the default level, or from a representation file whose name
 * carries the hash and both sizes. Every reader (writeToPath, getContent, getContentAsByteSource)
 * inflates the shared array on demand, so the original bytes are never stored.
 */
package org.meldevio.verifiercloud.transportable.filecontent;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.file.Files.readAllBytes;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.InflaterOutputStream;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * This class implements {@link FileContent} by keeping the wrapped file in
 * memory as an array of compressed bytes.
 */
@Immutable
public class ZipFileContent extends AbstractFileContent
{

    private static final long serialVersionUID = 2L;

    private static final int DEFAULT_COMPRESSION =
        Deflater.DEFAULT_COMPRESSION;
    
    public static ZipFileContent fromFileContent(byte[] fileContent)
            throws IOException
    {
        return fromFileContent(fileContent, DEFAULT_COMPRESSION);
    }

    public static ZipFileContent fromPath(Path pathToFile)
            throws IOException
    {
        return fromPath(pathToFile, DEFAULT_COMPRESSION);
    }

    /**
     * Factory for file encoded in compressed representation. Reconstructs the
     * {@link FileContent} from a compressed file on disk.
     * @param file The compressed file.
     * @return The semantically equivalent {@link FileContent} object.
     */
    public static ZipFileContent fromRepresentation(Path file, boolean skipRehashing) throws IOException, CorruptedFileException{
      // The three tokens are read below as the hash, the compressed length and the uncompressed
      // length, in the order writeRepresentationToPath puts them into the name. For example, a
      // 100-byte file stored as 40 compressed bytes carries 40 and 100.
      List<String> tokens = getFileNameTokens(file);
      checkArgument(tokens.size() == 3);
      byte[] compressedContent = readAllBytes(file);

      HashCode fileNameHash = HashCode.fromString(tokens.get(0));
      MemoryUnit representationNameSize = MemoryUnit.fromString(tokens.get(1));
      MemoryUnit fileNameSize = MemoryUnit.fromString(tokens.get(2));
      // When skipRehashing is set, only the length of the stored compressed bytes is checked
      // against the name. The hash and uncompressed size from the name are taken as given, and
      // nothing is inflated.
      if (skipRehashing) {
        MemoryUnit representationSize = MemoryUnit.bytes(compressedContent.length);
        if (representationSize.equals(representationNameSize)) {
          return new ZipFileContent(compressedContent, fileNameHash, fileNameSize);
        } else {
          throw new CorruptedFileException(file + " has invalid file size.");
        }
      } else {
        // Otherwise the hash is recomputed with HashUtils.hashCompressedFile and must equal the
        // name's hash. The uncompressed size from the name is still used without being checked.
        HashCode fileHash = HashUtils.hashCompressedFile(file);
        if (fileHash.equals(fileNameHash)) {
          return new ZipFileContent(compressedContent, fileNameHash, fileNameSize);
        } else {
          throw new CorruptedFileException(file + " has invalid file hash.");
        }
      }
    }

    public static ZipFileContent fromString(String fileContent)
            throws IOException
    {
        return fromString(fileContent, DEFAULT_COMPRESSION);
    }

    public static ZipFileContent fromPath(Path pathToFile,
            int compressionLevel) throws IOException
    {
        checkNotNull(pathToFile);
        checkArgument(Files.isRegularFile(pathToFile));
        return new ZipFileContent(pathToFile, compressionLevel);
    }

    public static ZipFileContent fromFileContent(byte[] fileContent,
            int compressionLevel) throws IOException
    {
        return new ZipFileContent(fileContent, compressionLevel);
    }
    
    public static ZipFileContent fromString(String fileContent,
            int compressionLevel) throws IOException
    {
        return new ZipFileContent(fileContent.getBytes(Charsets.UTF_8), compressionLevel);
    }

    private final byte[] compressedFileContent;

    private final MemoryUnit fileSize;

    private final HashCode fileHash;

    private ZipFileContent(Path file, int compressionLevel)
            throws IOException
    {
        // Size and hash are taken from the file on disk, then the file is opened again and
        // streamed through the deflater, so it is not loaded whole before compressing.
        this.fileSize = MemoryUnit.bytes(Files.size(file));
        this.fileHash = HashUtils.hashFile(file);
        ByteSource input = com.google.common.io.Files.asByteSource(file.toFile());
        this.compressedFileContent = zipStream(input, compressionLevel);
    }

    private ZipFileContent(byte[] fileContent, int compressionLevel)
            throws IOException
    {
        checkNotNull(fileContent);
        this.fileSize = MemoryUnit.bytes(fileContent.length);
        this.fileHash = HashUtils.getSha1Hash(fileContent);
        ByteSource input = ByteSource.wrap(fileContent);
        compressedFileContent = zipStream(input, compressionLevel);
    }
    
    /**
     * Accepts bytes that are already compressed, with their hash and size as given. Only
     * fromRepresentation calls it, after its own checks.
     */
    private ZipFileContent(byte[] compressedFileContent, HashCode fileHash, MemoryUnit fileSize) throws IOException{
        this.fileSize = checkNotNull(fileSize);
        this.fileHash = checkNotNull(fileHash);
        this.compressedFileContent = checkNotNull(compressedFileContent);
    }

    /**
     * Pulls the whole input through a DeflaterInputStream into one array. The output is
     * zlib-wrapped deflate data, which the Inflater streams used by the readers below expect.
     * compressionLevel takes Deflater levels.
     */
    private byte[] zipStream(ByteSource input, int compressionLevel) throws IOException{
        byte[] compressed;
        Deflater deflater = new Deflater(compressionLevel);
        try (InputStream inputStream = input.openStream();
                DeflaterInputStream compressStream = new DeflaterInputStream(inputStream, deflater)){
            compressed = ByteStreams.toByteArray(compressStream);
        } finally {
            // A DeflaterInputStream that was given its own Deflater does not end it on close, so
            // end() here frees the deflater's native memory even when reading fails.
            deflater.end();
        }
        
        return compressed;
    }

    @Override
    public HashCode getFileHash()
    {
        return fileHash;
    }

    @Override
    public MemoryUnit getFileSize()
    {
        return fileSize;
    }

    @Override
    public MemoryUnit getRepresentationSize()
    {
        return MemoryUnit.bytes(compressedFileContent.length);
    }

    @Override
    public void writeToPath(Path targetPath) throws IOException
    {
        // CREATE_NEW makes the write fail with an IOException if the target already exists. The
        // array is inflated on the way out, so the target receives the original bytes.
        try (InflaterOutputStream decompressOS = new InflaterOutputStream(
                Files.newOutputStream(targetPath,
                StandardOpenOption.CREATE_NEW)))
        {
            decompressOS.write(compressedFileContent);
        }
    }
    
    @Override
    public Path writeRepresentationToPath(Path targetDir)
            throws IOException
    {
        // The name holds the hash, the compressed length and the original length in bytes. For
        // example, a 17-byte text compressed to 25 bytes gives "<hash>_25_17.zip".
        String fileName = String.format("%s_%s_%s.zip", fileHash,
                compressedFileContent.length, fileSize.toByte());
        Path file = targetDir.resolve(fileName);
        // Stores the compressed bytes unchanged, so this file's length equals
        // getRepresentationSize.
        Files.write(file, compressedFileContent, StandardOpenOption.CREATE_NEW);
        return file;
    }

    @Override
    public String getContent()
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Closing the stream at the end of the try finishes inflating into outputStream. That is
        // why toByteArray is called only after the block.
        try (InflaterOutputStream decompressOS = new InflaterOutputStream(outputStream))
        {
            decompressOS.write(compressedFileContent);
        } catch (IOException e)
        {
            // The IOException is wrapped because the interface method declares no checked
            // exception.
            throw new RuntimeException(e);
        }
        return new String(outputStream.toByteArray(), Charsets.UTF_8);
    }

    @Override
    public ByteSource getContentAsByteSource()
    {
        return new ByteSource() {

            @Override
            public InputStream openStream() throws IOException
            {
                // Each openStream call builds a fresh inflater over the shared array. The source
                // can therefore be read any number of times, and the array itself is never handed
                // out.
                return new InflaterInputStream(new ByteArrayInputStream(compressedFileContent));
            }
        };
    }

}
