package org.meldevio.verifiercloud.master.clientside.results;

import java.io.IOException;

import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.run.RunResult;

/**
 * Abstraction to store RunResults. Implementers of this interface are free to choose how, where and if they will store results.
 */
public interface RunResultStorage {

    /**
     * This method must be called once before the storage is used to either store or retrieve results.
     * 
     * @throws RunResultStorageInitializationException in case of a problem with the storage.
     */
    public void initialize() throws RunResultStorageInitializationException;

    /**
     * Adds a run result to the result storage.
     * 
     * @param run the result to store
     */
	public void storeResult(RunResult run);

    /**
     * Checks if the result for the requested run has been stored by a previous call of {@link #storeResult(RunResult)}.
     * 
     * @param workerRunId the ID of the run
     * @return true if the result exists in the storage, false otherwise.
     */
	public boolean isResultAvailable(String workerRunId);

    /**
     * Retrieves a run result previously stored in the storage.
     * Callers can check for availability with {@link #isResultAvailable(String)} before calling this method.
     *
     * @param workerRunId the ID of the run to retrieve the result for
     * @return the stored result
     * @exception IOException if the result cannot be read from the storage
     */
	public FileContent getResults(String workerRunId) throws IOException;

    /**
     * The result storage implementation can optionally not support storing results.
     * This method returns true if the storing of results is supported, otherwise false.
     * By convention the result of this method will define the behaviour of {@link #isResultAvailable(String)}.
     * There are two possible cases:
     * 1) True: The method will return a boolean value for the availability of the run to the caller.
     * 2) False: The method will always return false to the caller.
     * @return true if the result storage implementation supports storing of results, otherwise false.
     */
	public boolean isResultStoringSupported();
}
