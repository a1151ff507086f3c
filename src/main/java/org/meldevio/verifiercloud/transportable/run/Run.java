package org.meldevio.verifiercloud.transportable.run;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.List;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.transportable.file_hierarchy.FileHierarchy;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.filters.FileFilter;

/**
 * Specifies a run. See the implementation class {@link RunWithFiles}.
 */
@Immutable
public interface Run extends Serializable
{

    /**
     * Returns the unique ID. Run classes have to overwrite equals & hashcode consistently with this ID.
     *
     * @return the unique ID
     */
    String getUniqueSecureId();

    /**
     * Returns the description of the run. An optional description about what the run does.
     *
     * @return the optional description
     */
    Optional<String> getOptionalDescription();

    /**
     * Returns the command tokens for executing the program.
     *
     * @return the command to execute
     */
    List<String> getCommand();

    /**
     * Returns the relative path of the worker result file, i.e. the file produced by the worker.
     *
     * @return the relative path for the worker result file
     */
    RelativePath getWorkerResultFile();

    /**
     * Returns the the relative executionPath of the run, i.e. the program working directory.
     *
     * @return the relative path for the program working directory
     */
    RelativePath getRelativeProgramWorkingDirectory();

    /**
     * Returns the structure of required files (only paths, no content).
     *
     * @return the file structure
     */
    FileHierarchy getFileHierarchy();

    /**
     * Returns the constraints and limitations for executing the runs.
     *
     * @return an object completely describing the constraints
     */
    Limitations getLimitations();

    /**
     * Identifies all files that should be returned to the master.
     *
     * @return a description of file names that are of interest
     */
    FileFilter getOutputFilePattern();

    /**
     * Identifies the run with respect to how the results of the run will be handled.
     *
     * @return true, if results are stored on the master
     */
    boolean storeResultOnMaster();

    /**
     * Equality must depend only on getUniqueSecureId. RunWithFiles compares just its UUID, so two
     * runs with identical command, files and limitations are still unequal.
     */
    @Override
    boolean equals(Object other);

    /**
     * Must agree with equals, which means it is derived from the unique ID alone.
     */
    @Override
    int hashCode();

    /**
     * RunResult.toString builds its text by prefixing this value with "ResultFor".
     */
    @Override
    String toString();

}
