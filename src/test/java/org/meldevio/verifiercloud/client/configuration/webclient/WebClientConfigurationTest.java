/*
 * Checks the web client options that need their own parsers: named limitation sets, the run
 * command, the optional build command, and the allowed svn revisions and branches. It also lists
 * values that each of these must reject. The base class's claim turns a name-to-value map into an
 * injector, and get reads back one named, typed binding.
 */
package org.meldevio.verifiercloud.client.configuration.webclient;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevisionPattern;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.ConfigurationTestBase;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.DefaultConfigurationBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class WebClientConfigurationTest extends ConfigurationTestBase {

  @Override
  protected DefaultConfigurationBuilder<WebClientConfiguration> getDefaultConfigurationBuilder() {
    return WebClientConfiguration.getDefaultConfigurationBuilder();
  }

  @Test
  public void limitationsCommandsAndRevisionsAreConverted() throws Exception {
    // Limitations are written as 'name=(time,memory,cores)' and separated by ';', and '-' leaves a
    // limit unset. Revisions are comma-separated and accepted as name:HEAD, a bare name, name:*
    // and name:number.
    Injector injector = claim(ImmutableMap.of(
        "preDefinedLimitations", "small=(120s,512MB,2);big=(10min,-,-)",
        "command", "scripts/cpa.sh -secureMode -heap 1G",
        "buildCommand", "-",
        "allowedRevisionsAndBranches", "trunk:HEAD,cpachecker-1.4,branch:*,trunk:1200"));

    // The expected 'small' entry has 120 seconds, 512 MB and 2 cores.
    Limitations small = LimitationsBuilder.from(TimeInterval.seconds(120))
        .setMemoryLimit(MemoryUnit.megabyte(512)).setCoreLimit(2).build();
    ImmutableMap<String, Limitations> limitations =
        get(injector, new TypeLiteral<ImmutableMap<String, Limitations>>() {}, "preDefinedLimitations");
    // The first entry is the default, so the order is kept.
    Assert.assertEquals(ImmutableList.of("small", "big"), limitations.keySet().asList());
    Assert.assertEquals(small, limitations.get("small"));
    Assert.assertEquals(Optional.of(2), limitations.get("small").getProcessorLimit());
    // 'big' has '-' in both of its other fields, so it equals limitations built from its time
    // alone.
    Assert.assertEquals(LimitationsBuilder.from(TimeInterval.minutes(10)).build(), limitations.get("big"));

    // The command is split at spaces into the program and its arguments.
    Assert.assertEquals(ImmutableList.of("scripts/cpa.sh", "-secureMode", "-heap", "1G"),
        get(injector, new TypeLiteral<ImmutableList<String>>() {}, "command"));
    // '-' leaves the build command absent.
    Assert.assertEquals(Optional.absent(),
        get(injector, new TypeLiteral<Optional<ImmutableList<String>>>() {}, "buildCommand"));
    ImmutableSet<?> revisions = get(injector, new TypeLiteral<ImmutableSet<SvnRevisionPattern>>() {},
        "allowedRevisionsAndBranches");
    // Each pattern prints back in the form it was given, which lets the set be compared as
    // strings.
    Assert.assertEquals(ImmutableSet.of("trunk:HEAD", "cpachecker-1.4", "branch:*", "trunk:1200"),
        FluentIterable.from(revisions).transform(Functions.toStringFunction()).toSet());
  }

  @Test
  public void badValuesAreRejected() {
    // An empty limitation list, negative cores, an unclosed regex class, an unclosed '{' in a file
    // pattern, a revision with two colons and an unknown priority.
    ImmutableMap<String, String> bad = ImmutableMap.<String, String>builder()
        .put("preDefinedLimitations", "")
        .put("coresRequirementLimitation", "-1")
        .put("configAndSpecPattern", "[a-")
        .put("requiredFilePatterns", "lib/{a")
        .put("allowedRevisionsAndBranches", "a:b:c")
        .put("normalPriority", "NONE").build();
    for (Map.Entry<String, String> entry : bad.entrySet()) {
      try {
        // Each value is claimed on its own, so every bad value must be rejected by itself.
        claim(ImmutableMap.of(entry.getKey(), entry.getValue()));
        Assert.fail(entry.toString());
      } catch (InvalidOptionException expected) {
      }
    }
  }

  @Test(expected = InvalidOptionException.class)
  public void nonNumericRevisionIsRejected() throws Exception {
    // 'r1200' is neither a number, HEAD nor '*', the forms accepted above, so claiming fails.
    claim(ImmutableMap.of("allowedRevisionsAndBranches", "trunk:r1200"));
  }
}
