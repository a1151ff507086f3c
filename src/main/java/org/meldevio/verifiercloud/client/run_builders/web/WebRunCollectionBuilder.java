/*
 * Turns one web run request into a single-run RunCollection. The program files come from the
 * provider for the requested revision. Each user-supplied text (specification, property, error
 * witness, program sources) is compressed, pushed to the client file storage and referenced by
 * hash under a relative path, and those references are merged into the provider's file tree. The
 * command line is assembled from the configured tool command plus flags derived from the request
 * and names the same relative paths. Requirements come from the request's limits, and the priority
 * depends on whether the user is premium.
 */
package org.meldevio.verifiercloud.client.run_builders.web;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.ProgramFilesProvider;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.ImmutableSvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.files.WebClientFileStorage;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionBuilder;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionCreationException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.tree_based.TreeFileHierarchyBuilder;
import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.filecontent.ZipFileContent;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.Requirements;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.RequirementsBuilder;
import org.meldevio.verifiercloud.transportable.run.filters.AllFileFilter;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class WebRunCollectionBuilder implements RunCollectionBuilder<RefNotFoundException>
{

  /**
   * Name of the file the worker writes the run's output to, set as the worker result file of every
   * run.
   */
  private static final RelativePath LOG_FILE_NAME = StringRelativePath.from("output.log");

  private static final String SPEC = "-spec";
  private static final String SET_PROPERTY = "-setprop";
  private static final String MAX_HEAP_SIZE = "-heap";
  private static final String DISABLE_JAVA_ASSERTIONS = "-disable-java-assertions";

  /**
   * Fixed relative names under which the optional specification, property and witness texts are
   * stored. buildCommand passes these same paths, so the stored files and the command line refer
   * to identical locations.
   */
  protected static final Path SPEC_FILE_NAME = Paths.get("VCLOUD_CLIENT_SPEC_FILE.spc");
  protected static final Path PROP_FILE_NAME = Paths.get("VCLOUD_CLIENT_PROP_FILE.prp");
  protected static final Path WITNESS_FILE_NAME = Paths.get(
      "VCLOUD_CLIENT_ERROR_WITNESS_FILE.graphml");

  private final Logger logger;

  private final WebClientFileStorage clientFileStorage;
  private final GitManager gitManager;
  private final ProgramFilesProvider programFilesProvider;

  private final StartRunInformation startRunInformation;

  private final ImmutableList<String> toolCommand;

  private final SchedulingPriority normalPriority;
  private final SchedulingPriority premiumPriority;

  public WebRunCollectionBuilder(
      final StartRunInformation pStartRunInformation,
      final ImmutableList<String> pToolCommand,
      final SchedulingPriority pNormalPriority,
      final SchedulingPriority pPremiumPriority,
      final ProgramFilesProvider pProgramFilesProvider,
      final GitManager pGitManager,
      final WebClientFileStorage pClientFileStorage,
      final Logger pLogger
  )
  {
    this.logger = checkNotNull(pLogger);

    this.startRunInformation = checkNotNull(pStartRunInformation);

    this.programFilesProvider = checkNotNull(pProgramFilesProvider);
    this.gitManager = checkNotNull(pGitManager);
    this.toolCommand = checkNotNull(pToolCommand);
    this.clientFileStorage = checkNotNull(pClientFileStorage);

    this.normalPriority = checkNotNull(pNormalPriority);
    this.premiumPriority = checkNotNull(pPremiumPriority);
  }

  @Override
  public RunCollection createRunCollection()
      throws RunCollectionCreationException, RefNotFoundException
  {
    logger.logf(Level.FINE, "Creating run collection.");

    //verifier
    SvnRevision revision = startRunInformation.getSvnRevision();
    // Starts from the provider's program files for the requested revision. The user files below
    // are added on top of this tree.
    TreeFileHierarchyBuilder fileHierarchyBuilder = programFilesProvider
        .getProgramFiles(revision);

    // Collects file references in this order: spec, property, witness, then the program texts.
    // Each optional text also records its path so buildCommand can emit the matching flag only
    // when the file exists.
    List<FileAtRelativePath> runSpecificFiles = Lists.newArrayList();
    Optional<Path> relativeSpecPath;
    if (startRunInformation.getSpecificationText().isPresent())
    {
      relativeSpecPath = Optional.of(SPEC_FILE_NAME);
      FileAtRelativePath specfile = addToFileStorage(
          startRunInformation.getSpecificationText().get(), SPEC_FILE_NAME);
      runSpecificFiles.add(specfile);
    }
    else
    {
      relativeSpecPath = Optional.absent();
    }

    Optional<Path> relativePropPath;
    if (startRunInformation.getPropertyText().isPresent())
    {
      relativePropPath = Optional.of(PROP_FILE_NAME);
      FileAtRelativePath propfile = addToFileStorage(
          startRunInformation.getPropertyText().get(), PROP_FILE_NAME);
      runSpecificFiles.add(propfile);
    }
    else
    {
      relativePropPath = Optional.absent();
    }

    Optional<Path> relativeErrorWitnessPath;
    if (startRunInformation.getErrorWitnessText().isPresent())
    {
      relativeErrorWitnessPath = Optional.of(WITNESS_FILE_NAME);
      FileAtRelativePath errorWitnessFile = addToFileStorage(
          startRunInformation.getErrorWitnessText().get(), WITNESS_FILE_NAME);
      runSpecificFiles.add(errorWitnessFile);
    }
    else
    {
      relativeErrorWitnessPath = Optional.absent();
    }

    // The map's keys are the relative paths the program texts are stored under. buildCommand later
    // iterates the same map, so the file names on the command line match the stored files.
    for (Map.Entry<Path, String> file : startRunInformation.getProgramTexts().entrySet())
    {
      FileAtRelativePath argumentFile = addToFileStorage(file.getValue(), file.getKey());
      runSpecificFiles.add(argumentFile);
    }

    // Merges the uploaded user files into the provider's tree, giving the complete relative file
    // set shipped with the run.
    FileHierarchy relativeRunFiles = fileHierarchyBuilder
        .buildForAgrumentFiles(runSpecificFiles);

    List<String> command = buildCommand(startRunInformation.getProgramTexts(), relativeSpecPath,
        relativePropPath, relativeErrorWitnessPath);
    Run run = createRun(command, relativeRunFiles);
    Requirements requirements = getRequirements(startRunInformation.getLimitations(),
        startRunInformation.getCpuModel()
    );

    // The collection always holds exactly one run, with a fixed name and the requesting user's
    // name.
    return DefaultRunCollection.forRuns(Lists.newArrayList(run))
        .setInitialPriority(getPriority())
        .setRequirements(requirements)
        .setName("webclient run")
        .setUserName(startRunInformation.getUserName())
        .build();

  }

  /**
   * A premium user flag selects the premium priority; every other request gets the normal one.
   */
  private SchedulingPriority getPriority()
  {
    if (startRunInformation.isPremiumUserPriority())
    {
      return premiumPriority;
    }
    else
    {
      return normalPriority;
    }

  }

  /**
   * Wraps the command and files into a Run that keeps all output files (AllFileFilter) and stores
   * the result on the master. Its description is a fixed prefix plus the revision resolved through
   * the git manager.
   */
  private Run createRun(List<String> command, FileHierarchy relativeRunFiles)
      throws RunCollectionCreationException
  {
    SvnRevision svnRevision = startRunInformation.getSvnRevision();
    final ImmutableSvnRevision currentSvnRevision;
    try
    {
      // Resolves the requested revision against the git manager. A missing ref or an I/O failure
      // is rethrown as RunCollectionCreationException, so this step never surfaces
      // RefNotFoundException directly.
      currentSvnRevision = svnRevision.getCurrentRevision(gitManager);
    } catch (RefNotFoundException | IOException e)
    {
      throw new RunCollectionCreationException(e);
    }

    Limitations limitations = startRunInformation.getLimitations();

    return RunBuilder.forCommand(command)
            .setLimitations(limitations)
            .addFiles(relativeRunFiles)
            .setOutputFilePattern(new AllFileFilter())
            .storeResultOnMaster()
            .setWorkerResultFile(LOG_FILE_NAME)
            .setDescription("CPAchecker " + currentSvnRevision)
        .build();

  }

  /**
   * Requires both a processor limit and a memory limit in the request, and throws
   * IllegalArgumentException if either is absent. The limits become scheduling requirements: for
   * example a processor limit of 4 gives withProcessors(4), always with cgroups and the same
   * memory amount. The CPU model is only constrained when one was requested.
   */
  private Requirements getRequirements(final Limitations pLimitations,
                                       Optional<String> cpuModel)
  {

    checkArgument(pLimitations.getProcessorLimit().isPresent());
    checkArgument(pLimitations.getMemoryLimit().isPresent());

    int cpuCoreLimit = pLimitations.getProcessorLimit().get();
    MemoryUnit memoryRequirements = pLimitations.getMemoryLimit().get();

    RequirementsBuilder builder = RequirementsBuilder.withProcessors(cpuCoreLimit)
        .requireCgroups()
        .setMemoryRequirements(memoryRequirements);

    if (cpuModel.isPresent())
    {
      builder.setCpuRequirements(cpuModel.get());
    }

    return builder.build();
  }

  /**
   * Compresses the text into file content, derives a hash-addressed reference at the given
   * relative path, and pushes the content to client storage. Either I/O failure is wrapped in
   * RunCollectionCreationException, and the reference is only returned after the push succeeded.
   */
  private FileAtRelativePath addToFileStorage(
      String fileContentasString,
      Path relativePath
  ) throws RunCollectionCreationException
  {
    FileContent fileContent;
    try
    {
      fileContent = ZipFileContent.fromString(fileContentasString);
    } catch (IOException e)
    {
      throw new RunCollectionCreationException(e);
    }
    // The reference carries only the content hash and the path, so the content itself must reach
    // storage through the push below.
    FileAtRelativePath fileAtRelativePath = new DefaultFileAtRelativePath(fileContent.getFileHash(),
        relativePath.toString()
    );
    try
    {
      clientFileStorage.pushFile(fileContent);
    } catch (IOException e)
    {
      throw new RunCollectionCreationException(e);
    }

    return fileAtRelativePath;
  }


  /**
   * Emits arguments in a fixed order: the tool command, one "-setprop" pair per additional option,
   * "-spec" pairs for the spec, property and witness files and the named specification, the
   * configuration flag, the heap flag, the assertions flag, and last the program file paths. For
   * example, tool command [t], option a=b, a spec text and configuration cfg give [t, -setprop,
   * a=b, -spec, VCLOUD_CLIENT_SPEC_FILE.spc, -cfg, prog.c].
   */
  private List<String> buildCommand(
      final ImmutableMap<Path, String> argumentFiles,
      final Optional<Path> relativeSpecFile,
      final Optional<Path> relativePropPath,
      final Optional<Path> relativeErrorWitnessPath
  )
  {
    final ImmutableList.Builder<String> commandBuilder = ImmutableList.builder();
    commandBuilder.addAll(toolCommand);

    for (String property : startRunInformation.getAdditionalOptions())
    {
      commandBuilder.add(SET_PROPERTY).add(property);
    }
    if (relativeSpecFile.isPresent())
    {
      commandBuilder.add(SPEC).add(relativeSpecFile.get().toString());
    }

    if (relativePropPath.isPresent())
    {
      // The property file and the witness file are passed with the same "-spec" flag as the
      // specification file.
      commandBuilder.add(SPEC).add(relativePropPath.get().toString());
    }

    if (relativeErrorWitnessPath.isPresent())
    {
      commandBuilder.add(SPEC).add(relativeErrorWitnessPath.get().toString());
    }

    final Optional<String> specification = startRunInformation.getSpecification();
    if (specification.isPresent())
    {
      commandBuilder.add(SPEC).add(specification.get());
    }

    final Optional<String> configuration = startRunInformation.getConfiguration();
    if (configuration.isPresent())
    {
      // The character plus a String concatenates, so the configuration name becomes a single flag
      // such as "-cfg".
      commandBuilder.add('-' + configuration.get());
    }

    final Optional<MemoryUnit> maxHeapSize = startRunInformation.getMaxHeapSize();
    if (maxHeapSize.isPresent())
    {
      // The heap size is given as a plain decimal byte count.
      final String maxHeapSizeString = Long.toString(maxHeapSize.get().toByte());
      commandBuilder.add(MAX_HEAP_SIZE).add(maxHeapSizeString);
    }

    if (startRunInformation.disableJavaAssertions())
    {
      commandBuilder.add(DISABLE_JAVA_ASSERTIONS);
    }

    // Program paths come last and follow the map's iteration order, the same order in which the
    // files were stored.
    for (Path argumentFileName : argumentFiles.keySet())
    {
      commandBuilder.add(argumentFileName.toString());

    }

    return commandBuilder.build();
  }

}
