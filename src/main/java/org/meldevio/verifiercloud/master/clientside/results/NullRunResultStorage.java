/*
 * A no-op storage: initialization and storing do nothing, every availability check answers false,
 * and reading a result throws, in line with the interface convention for unsupported storage.
 */
package org.meldevio.verifiercloud.master.clientside.results;

import java.io.IOException;

import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.transportable.run.RunResult;

/**
 * This implementation of the RunResultStorage does not store results
 */
public class NullRunResultStorage implements RunResultStorage {

	@Override
	public void initialize() {
	}

	@Override
	public void storeResult(RunResult run) {
	}

	@Override
	public boolean isResultAvailable(String workerRunId) {
		return false;
	}

	@Override
	public FileContent getResults(String workerRunId) throws IOException {
		// An unchecked exception rather than IOException; callers that check isResultAvailable
		// first never get here.
		throw new RuntimeException(NullRunResultStorage.class.getSimpleName() + " does not support run result storing.");
	}

	@Override
	public boolean isResultStoringSupported() {
		return false;
	}

}
