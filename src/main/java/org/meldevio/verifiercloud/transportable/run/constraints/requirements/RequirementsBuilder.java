/*
 * Collects the settings for a Requirements object step by step and hands them to
 * DefaultRequirements in build. Only the processor count is fixed at creation. Memory, CPU names
 * and the cgroups flag start as absent, empty and false. Each setter replaces the earlier value
 * and returns the same builder so calls can be chained.
 */
package org.meldevio.verifiercloud.transportable.run.constraints.requirements;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class RequirementsBuilder {

	private final int processorRequirement;
	private Optional<MemoryUnit> memoryRequirement = Optional.absent();
	private List<String> cpuRequirements = ImmutableList.of();
	private boolean requiresCgroups = false;

	private RequirementsBuilder(final int processorRequirement) {
		// A processor count of zero or below throws IllegalArgumentException, so every builder
		// holds at least one processor.
		Preconditions.checkArgument(processorRequirement >= 1);
		this.processorRequirement = processorRequirement;
	}

	public static RequirementsBuilder withProcessors(int processorRequirements) {
		return new RequirementsBuilder(processorRequirements);
	}
	
	public RequirementsBuilder setMemoryRequirements(MemoryUnit memoryRequirements){
		this.memoryRequirement = Optional.of(memoryRequirements);
		return this;
	}
	
	public RequirementsBuilder setCpuRequirements(String cpuRequirement){
		this.cpuRequirements = ImmutableList.of(cpuRequirement);
		return this;
	}
	
	public RequirementsBuilder setCpuRequirements(List<String> cpuRequirements){
		// copyOf takes a snapshot, so later changes to the caller's list do not reach the builder.
		this.cpuRequirements = ImmutableList.copyOf(cpuRequirements);
		return this;
	}
	
	public RequirementsBuilder requireCgroups() {
		this.requiresCgroups = true;
		return this;
	}
	
	public Requirements build(){
		// Each call creates a new object from the current fields, so the builder can be changed
		// and built again.
		return new DefaultRequirements(memoryRequirement, processorRequirement, cpuRequirements, requiresCgroups);
	}
	
}
