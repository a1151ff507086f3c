package org.meldevio.verifiercloud.transportable.run.constraints.requirements;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

/**
 * This class represents all {@link Requirements} of a scheduled task.
 */
public interface ScheduledRequirements extends Serializable {

	/**
	 * Get the number of processors this run requires.
	 * @return A positive number, defaults to <code>1</code>.
	 */
	public int getProcessorRequirements();
	
	/**
	 * Callers must handle the absent case, as this returns Optional rather than null.
	 */
	public Optional<String> getCPURequirements();
	
	public Optional<MemoryUnit> getMemoryRequirements();

	public  boolean requireCgroups();
	
	/**
	 * This methods checks if the given resources fulfill the current requirements.
	 * 
	 * 
	 * @param memoryPerProcessor Map with processorIndex->MemoryUnit
	 * @param processorCount Number of available processor, including unspecified ones
	 * @param processers Set of available processors
	 */
	public boolean isSatisfiedBy(MemoryUnit memory,
			Map<Integer, MemoryUnit> memoryPerProcessor,
			Set<Processor> processers,
			int processorCount,
			HostInformation hostInformation);
}
