package org.meldevio.verifiercloud.client.applications.webclient.program_files;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.google.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.ImmutableSvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.global.file_storage.FileUnknownException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.FileUtils;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileHierarchyBuilder;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;

/**
 * Program provider caching the results from a provided program files provider.
 */
public class CachingProgramProvider implements ProgramProvider {

  private final ProgramFilesProvider programFilesProvider;

  private final ClientFileStorage clientFileStorage;

  private final MasterConnection masterConnection;

  private final GitManager gitManager;

  private final Logger logger;

  private final LoadingCache<ImmutableSvnRevision, HashCode> cache;


  /**
   * @param programFilesProvider provides information on which files belong to a specific
   *                             repository revision
   * @param clientFileStorage provides access to the local file storage
   * @param masterConnection provides connection to the master server which is used to download
   *                         files not available in the local file storage
   * @param logger used to log information and warnings
   */
  @Inject
  public CachingProgramProvider(ProgramFilesProvider programFilesProvider,
      ClientFileStorage clientFileStorage, MasterConnection masterConnection,
      GitManager gitManager, Logger logger) {
    this.programFilesProvider = Preconditions.checkNotNull(programFilesProvider);
    this.clientFileStorage = Preconditions.checkNotNull(clientFileStorage);
    this.masterConnection = Preconditions.checkNotNull(masterConnection);
    this.gitManager = Preconditions.checkNotNull(gitManager);
    this.logger = Preconditions.checkNotNull(logger);
    // The cache has no size or expiry limit. It maps a resolved revision to the hash of its zip in
    // local storage. Guava hands loader failures to callers wrapped in ExecutionException.
    this.cache = CacheBuilder.newBuilder().build(
        new CacheLoader<ImmutableSvnRevision, HashCode>() {


          @Override
          public HashCode load(ImmutableSvnRevision revision) throws Exception {
            return createAndStoreProgramZipFile(revision);
          }
        });
  }


  /**
   * Creates a zip-file containing the contents of the current version of the program files.<p>
   * In order to create a complete zip file the necessary files are downloaded from the master
   * cluster.<p>
   * The created zip file is put into the local file storage.
   *
   * @param revision which the zip file should contain
   *
   * @return the hash of the file placed in the local file storage
   *
   * @throws IOException if no file representing the program's content could be created
   * @throws InterruptedException if the thread was interrupted while downloading a file from the
   *                              master cluster
   * @throws ExecutionException if no file representing the program's content could be created
   */
  private HashCode createAndStoreProgramZipFile(ImmutableSvnRevision revision)
      throws IOException, InterruptedException, ExecutionException, RunCollectionCreationException,
      RefNotFoundException {
    logger.logf(Level.FINER, "Creating program for revision %s.", revision);
    /*
     * The program files without content.
     */
    FileHierarchy programFiles = getProgramFiles(revision);
    /*
     * Setup temporary zip file.
     */
    Path tmpDir = Files.createTempDirectory("vcloud-webclient");
    // A fresh temporary directory per load means two loads running at once never write to the same
    // zip path.
    Path zipFilePath = tmpDir.resolve("program.zip");
    logger.logf(Level.FINE, "Compressing program (%s).", revision);
    // The "jar:" URI selects the zip file system provider. "create" set to true lets that provider
    // create the archive, which does not exist yet.
    URI uri = URI.create("jar:" + zipFilePath.toUri());
    Map<String, String> env = Maps.newHashMap();
    env.put("create", "true");
    try {
      // It is necessary to have the file system within a try-with-resources statement in order
      // to properly write and close the created zip file.
      try (FileSystem zipFile = FileSystems.newFileSystem(uri, env)) {
        // Add the content of every file to the zip file
        for (FileAtRelativePath programFile : programFiles) {
          // Each file is fetched on its own, from local storage if present, otherwise from the
          // master.
          FileContent fileContent = this.getFileContent(programFile.getFileHash());
          this.writeToFileSystem(zipFile, programFile, fileContent);
        }
      }
      // The file is closed now and may be pushed into the local file storage
      HashCode programZipHash = this.clientFileStorage.pushFile(zipFilePath);
      return programZipHash;
    } finally {
      // Clean up
      FileUtils.deleteDirectory(tmpDir, this.logger);
    }
  }


  /**
   * @param revision representing the revision at which the program should be checked out
   *
   * @return the files necessary to recreate the program in the local file system at the provided
   *         revision
   */
  private FileHierarchy getProgramFiles(SvnRevision revision) throws
      RunCollectionCreationException, RefNotFoundException {
    /*
     * Query the program files provider.
     */
    final TreeFileHierarchyBuilder programFilesBuilder = this.programFilesProvider.
            getProgramFiles(revision);
    return programFilesBuilder.build();
  }


  /**
   * Writes a file to a {@code FileSystem} creating parent directories if necessary.
   *
   * @param zipFile is the {@code FileSystem} to write
   * @param programFile is the details about the file to write
   * @param fileContent is the content of the file to write
   */
  private void writeToFileSystem(FileSystem zipFile, FileAtRelativePath programFile,
      FileContent fileContent) throws IOException {
    Path filePath = zipFile.getPath(programFile.getRelativePathString());
    // Create any parent directories
    Path parent = filePath.getParent();
    // A file at the root of the archive has no parent, so there is nothing to create.
    if (parent != null) {
      Files.createDirectories(parent);
    }
    // Write the content
    fileContent.writeToPath(filePath);
  }


  private FileContent getFileContent(HashCode fileHash)
      throws InterruptedException, ExecutionException {
    try {
      // The file can still disappear between the check and the read. The FileUnknownException
      // catch covers that by falling back to the master as well.
      if (this.clientFileStorage.isFileKnown(fileHash)) {
        return this.clientFileStorage.getFile(fileHash);
      }
    } catch (FileUnknownException e) {
      // fall back to downloading the file from the master
    }
    // Blocks until the download finishes. A failed download arrives as ExecutionException.
    return this.masterConnection.getResultFile(fileHash).get();
  }

  @Override
  public FileContent getProgramAsZip(SvnRevision revision)
      throws ProgramNotAvailableException, RefNotFoundException {
    logger.logf(Level.FINER, "Getting program for revision %s.", revision);

      ImmutableSvnRevision currentRevision = null;
      try {
        // The cache key is the revision returned here, not the one passed in.
        currentRevision = revision.getCurrentRevision(this.gitManager);
        HashCode fileHash = this.cache.get(currentRevision);
        // Only the hash is cached, and the content is read from local storage on every call. A
        // FileUnknownException at this point is reported as ProgramNotAvailableException.
        return this.clientFileStorage.getFile(fileHash);
      } catch(IOException | FileUnknownException e) {
        throw new ProgramNotAvailableException(e);
      } catch (ExecutionException e) {
        // Loader exceptions come wrapped, so the root cause is inspected. A RefNotFoundException
        // is passed to the caller unchanged, and every other failure becomes
        // ProgramNotAvailableException.
        Throwable cause = Throwables.getRootCause(e);
        if (cause instanceof RefNotFoundException) {
          throw (RefNotFoundException) cause;
        }
        throw new ProgramNotAvailableException(e);
      }
  }

}
