/*
 * Subclasses supply the four requirement values and isSatisfiedBy; everything here is built only
 * on their getters. toScheduledRequirements narrows the CPU model list to at most one model chosen
 * from the workers' CPU names, logs the choice, and passes memory, processor count and cgroups
 * through unchanged. equals and hashCode use the same getters, so two subclasses reporting the
 * same values compare equal.
 */
package org.meldevio.verifiercloud.transportable.run.constraints.requirements;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.transportable.info.master.ExternalWorkerState;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;

/**
 * Base class for requirements, which chooses a single CPU model out of the required ones
 * with respect to the given workers when converting into scheduled requirements.
 */
@Immutable
public abstract class AbstractRequirements implements Requirements {

    private static final long serialVersionUID = 3990316515876935641L;

    /**
     * Maps a worker to its CPU name; getFilteredCpus collects these into a Set, so a name shared
     * by several workers counts once.
     */
    private static final Function<WorkerSummary, String> WORKER_TO_CPU_MODEL = new Function<WorkerSummary, String>() {
        @Override
        @SuppressFBWarnings("NP")
        public String apply(WorkerSummary worker) {
            return worker.getCPUName();
        }
    };

    private static final Predicate<WorkerSummary> WORKER_IS_AVAILABLE = new Predicate<WorkerSummary>() {
        @Override
        @SuppressFBWarnings("NP")
        public boolean apply(WorkerSummary worker) {
            // Only workers in the AVAILABLE state pass; workers in other states matter only in the
            // second tier of the CPU model choice.
            return worker.getWorkerState().equals(ExternalWorkerState.AVAILABLE);
        }
    };

    @Override
    public ScheduledRequirements toScheduledRequirements(final List<WorkerSummary> workers, final Logger logger) {
        Optional<String> CPURequirement = chooseCpuModel(workers, logger);
        return new DefaultScheduledRequirements(
            this.getMemoryRequirements(),
            this.getProcessorRequirements(),
            CPURequirement,
            this.requireCgroups());
    }

    private Optional<String> chooseCpuModel(List<WorkerSummary> workers, final Logger logger) {
        /* first, choose an available cpu model requirement */
        Set<String> availableCpus = getFilteredCpus(workers, WORKER_IS_AVAILABLE);
        Optional<String> cpuModel = chooseCpuModel(availableCpus);

        if (!cpuModel.isPresent()) {
            /* none found?
             * Then use the cpu models of all given workers, regardless if they are available now
             */
            Set<String> allCpus = getFilteredCpus(workers, Predicates.<WorkerSummary> alwaysTrue());
            cpuModel = chooseCpuModel(allCpus);
        }

        if (!cpuModel.isPresent()) {
            /* none found?
             * Then just run it on the first CPU Requirement
             */
            cpuModel = FluentIterable.from(getCPURequirements()).first();
        }

        logger.logf(Level.INFO, "Given CPU models %s, using %s", getCPURequirements(), cpuModel.or("-"));
        return cpuModel;
    }

    /**
     * The outer loop follows the requirement list's order, so the earliest listed model found in
     * any usable CPU name wins. Example: requirements ["Xeon E3", "Xeon E5"] and usable names
     * {"Intel Xeon E5-2650"}: "Xeon E3" is no substring, "Xeon E5" is, so "Xeon E5" is returned.
     */
    private Optional<String> chooseCpuModel(Set<String> usableCpus) {
        for (String cpuRequirementToken : getCPURequirements()) {
            for (String availableCpu : usableCpus) {
                if (availableCpu.contains(cpuRequirementToken)) {
                    return Optional.of(cpuRequirementToken);
                }
            }
        }
        return Optional.absent();
    }

    private Set<String> getFilteredCpus(List<WorkerSummary> workers, Predicate<WorkerSummary> filter) {
        return FluentIterable.from(workers).filter(filter).transform(WORKER_TO_CPU_MODEL).toSet();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Requirements)) {
            return false;
        }

        Requirements that = (Requirements) other;

        // Processor counts compare with == and the CPU lists with List.equals, so the same models
        // listed in a different order make two requirements unequal.
        return this.getMemoryRequirements().equals(that.getMemoryRequirements())
                && this.getProcessorRequirements() == that.getProcessorRequirements()
                && this.getCPURequirements().equals(that.getCPURequirements())
                && this.requireCgroups() == that.requireCgroups();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getMemoryRequirements(),
            getProcessorRequirements(),
            getCPURequirements(),
            requireCgroups());
    }
}
