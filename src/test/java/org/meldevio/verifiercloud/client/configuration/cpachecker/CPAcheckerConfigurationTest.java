/*
 * Checks that CPAchecker client options given as command-line strings turn into typed Guice
 * bindings, and that values outside the allowed ranges are refused. The base class's claim builds
 * an injector from a name-to-value map, and get reads one named binding of a given type. The tests
 * pass that type as a TypeLiteral so that generic types survive erasure.
 */
package org.meldevio.verifiercloud.client.configuration.cpachecker;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationTestBase;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class CPAcheckerConfigurationTest extends ConfigurationTestBase {

  @Override
  protected DefaultConfigurationBuilder<CPAcheckerConfiguration> getDefaultConfigurationBuilder() {
    return CPAcheckerConfiguration.getDefaultConfigurationBuilder();
  }

  @Test
  public void commandLineValuesAreConverted() throws Exception {
    // A single claim sets nine options at once, so each conversion below is checked against the
    // same injector.
    Injector injector = claim(ImmutableMap.<String, String>builder()
        .put("cpachecker-dir", "/opt/cpa").put("output-dir", "-").put("input", "a.c")
        .put("requiredFiles", "lib,config,lib").put("cpu-model", "Xeon,i7,Xeon")
        .put("timeLimitation", "90").put("memory-requirement-limitation", "512MB")
        .put("priority", "HIGH").put("detach", "true").build());

    Assert.assertEquals(Paths.get("/opt/cpa"), get(injector, TypeLiteral.get(Path.class), "cpachecker-dir"));
    // '-' maps to an absent output directory.
    Assert.assertEquals(Optional.absent(), get(injector, new TypeLiteral<Optional<Path>>() {}, "output-dir"));
    // A set drops the repeated 'lib'.
    Assert.assertEquals(ImmutableSet.of("lib", "config"),
        get(injector, new TypeLiteral<ImmutableSet<String>>() {}, "requiredFiles"));
    // A list keeps order and duplicates.
    Assert.assertEquals(ImmutableList.of("Xeon", "i7", "Xeon"),
        get(injector, new TypeLiteral<ImmutableList<String>>() {}, "cpu-model"));
    // A bare number is read as seconds, so '90' gives 90 seconds.
    Assert.assertEquals(TimeInterval.seconds(90), get(injector, TypeLiteral.get(TimeInterval.class), "timeLimitation"));
    Assert.assertEquals(MemoryUnit.megabyte(512),
        get(injector, TypeLiteral.get(MemoryUnit.class), "memory-requirement-limitation"));
    Assert.assertEquals(SchedulingPriority.HIGH, get(injector, TypeLiteral.get(SchedulingPriority.class), "priority"));
    Assert.assertEquals(Boolean.TRUE, get(injector, TypeLiteral.get(Boolean.class), "detach"));
  }

  @Test
  public void limitsOutsideTheConstraintsAreRejected() {
    // Cores of 0, an unclosed '{' in the result file pattern, an unknown priority and an
    // unparseable memory size.
    ImmutableMap<String, String> bad = ImmutableMap.of(
        "cores-requirement-limitation", "0", "resultFilePattern", "{a", "priority", "SOON",
        "memory-requirement-limitation", "lots");
    for (Map.Entry<String, String> entry : bad.entrySet()) {
      try {
        // Each bad value is claimed on its own, so one rejection cannot hide that another value is
        // accepted.
        claim(ImmutableMap.of(entry.getKey(), entry.getValue()));
        Assert.fail(entry.toString());
      } catch (InvalidOptionException expected) {
      }
    }
  }
}
