/*
 * Builds one fixed Limitations value at construction by choosing a base from a non-empty map of
 * named presets and overriding its time, memory and core limits with whichever of those arguments
 * are non-null. The result is stored once and read by getLimitations, and equality, hashing and
 * the string form all go through that single value, so two beans are equal exactly when their
 * limitations are. The static option list gives the help text for the four parameter names defined
 * here.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * Composable implementation of {@link LimitationsBean}. It starts from one of the pre defined limitations (the named
 * one if it exists, otherwise the first one) and replaces the time, memory and core limits that are given.
 */
public class AbstractLimitationsBean implements LimitationsBean {
  /**
   * Parameter names; each description string in getOptionsDescription begins with its name.
   */
  public static final String LIMITATIONS = "limitations";
  public static final String TIME_LIMITATION = "timeLimitation";
  public static final String MEMORY_LIMITATION = "memoryLimitation";
  public static final String CORE_LIMITATION = "coreLimitation";

  private final Limitations limitations;

  @Inject
  public AbstractLimitationsBean(final ImmutableMap<String, Limitations> preDefinedLimitationsMapping,
      final @Nullable String preDifinedLimitationsName, final @Nullable TimeInterval timeLimitation,
      final @Nullable MemoryUnit memoryLimitation, final @Nullable Integer coreLimitation) {
    // An empty map is rejected with IllegalArgumentException here, because the fallback branch
    // below takes the first entry and would otherwise fail on an empty iterator.
    Preconditions.checkArgument(!preDefinedLimitationsMapping.isEmpty());

    final Limitations preDefinedLimitations;
    if (preDifinedLimitationsName != null && preDefinedLimitationsMapping.containsKey(preDifinedLimitationsName)) {
      preDefinedLimitations = preDefinedLimitationsMapping.get(preDifinedLimitationsName);
    } else {
      // A null or unknown name falls back to the first entry, which for Guava's ImmutableMap is
      // the first one inserted; for example presets {small, large} and the name "medium" give
      // small.
      preDefinedLimitations = preDefinedLimitationsMapping.entrySet().iterator().next().getValue();
    }

    // Each override is applied only when given, so a null argument keeps the preset's value for
    // that limit.
    final LimitationsBuilder limitationsBuilder = LimitationsBuilder.from(preDefinedLimitations);
    if (timeLimitation != null) {
      limitationsBuilder.setTimeLimit(timeLimitation);
    }
    if (memoryLimitation != null) {
      limitationsBuilder.setMemoryLimit(memoryLimitation);
    }
    if (coreLimitation != null) {
      limitationsBuilder.setCoreLimit(coreLimitation);
    }

    this.limitations = limitationsBuilder.build();
  }

  @Override
  public Limitations getLimitations() {
    return limitations;
  }

  @Override
  public int hashCode() {
    return limitations.hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }

    // Any LimitationsBean implementation can compare equal, since only the limitations it returns
    // are checked.
    if (!(other instanceof LimitationsBean)) {
      return false;
    }

    final LimitationsBean that = (LimitationsBean) other;
    return getLimitations().equals(that.getLimitations());
  }

  @Override
  public String toString() {
    return limitations.toString();
  }

  public static Iterable<String> getOptionsDescription() {
    return ImmutableList.of(LIMITATIONS + ": One of the pre defined limitations. Default is the first one.",
        TIME_LIMITATION + ": Sets the time limitation and replaces the value of the pre defined limitation. If no unit is given seconds are assumed.",
        MEMORY_LIMITATION + ": Sets the memory limitation and replaces the value of the pre defined limitation. If no unit is given bytes are assumed.",
        CORE_LIMITATION + ": Sets the cpu core limitation and replaces  the value of the pre defined limitation.");
  }
}
