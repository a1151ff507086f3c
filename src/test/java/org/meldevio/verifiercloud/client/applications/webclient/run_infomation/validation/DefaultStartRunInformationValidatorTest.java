/*
 * Checks that the start-run validator accepts requests inside its configured bounds and rejects
 * those outside them with one message line per broken rule. One validator is built with fixed
 * bounds. Each test builds a request through a helper that varies only the limits, revision,
 * configuration, specification and options. A passing request returns normally, while a failing
 * one throws ValidationException, whose message the tests compare line by line or in full.
 */
package org.meldevio.verifiercloud.client.applications.webclient.run_infomation.validation;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Paths;

import javax.validation.ValidationException;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.DummyStartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.AllRevisionsSvnBranchPattern;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchAndRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnBranchHead;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevision;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnRevisionPattern;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.svn_revision.SvnTag;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.LimitationsBuilder;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class DefaultStartRunInformationValidatorTest {

  /**
   * Bounds are 15 minutes, 15 GB and 8 cores; trunk is allowed only at its head and release at any
   * revision. The name set and the character pattern drive the checks on configuration and
   * specification text, and '50%' fails the pattern and is reported as a disallowed configuration.
   */
  private final DefaultStartRunInformationValidator validator = new DefaultStartRunInformationValidator(
      TimeInterval.minutes(15), MemoryUnit.gigabyte(15), 8,
      ImmutableSet.<SvnRevisionPattern>of(new SvnBranchHead("trunk"), new AllRevisionsSvnBranchPattern("release")),
      ImmutableSet.of("setprop", "config"), "^[a-zA-Z0-9-+]+$", new MemoryLogger());

  /**
   * Time and cores sit exactly at the validator's maximum, so a pass shows both bounds are
   * inclusive; memory is well below its maximum.
   */
  private static final Limitations WITHIN = LimitationsBuilder.from(TimeInterval.minutes(15))
      .setMemoryLimit(MemoryUnit.gigabyte(2)).setCoreLimit(8).build();

  /**
   * Every field the tests do not vary is absent or false, and the same small source file is always
   * attached, so each test controls only the five fields it cares about.
   */
  private static StartRunInformation request(Limitations limitations, SvnRevision revision,
      Optional<String> configuration, Optional<String> specification, ImmutableSet<String> options) {
    return new DummyStartRunInformation(limitations, Optional.<String>absent(), options,
        Optional.<MemoryUnit>absent(), false, configuration, specification, revision,
        Optional.<String>absent(), Optional.<String>absent(), Optional.<String>absent(),
        ImmutableMap.of(Paths.get("test.c"), "int main() {}"), false);
  }

  @Test
  public void requestsWithinTheLimitsPass() {
    // Option values may themselves contain '=', since 'a=b=c' passes.
    validator.validate(request(WITHIN, new SvnBranchHead("trunk"), Optional.of("predicateAnalysis"),
        Optional.of("sv-comp-reachability"), ImmutableSet.of("cpa.arg.export=false", "a=b=c")));
    // Any revision of a branch allowed with '*'.
    validator.validate(request(WITHIN, new SvnBranchAndRevision("release", 1200),
        Optional.<String>absent(), Optional.<String>absent(), ImmutableSet.<String>of()));
  }

  @Test
  public void everyViolationIsReportedOnItsOwnLine() {
    // Each limit is one above its maximum: 16 minutes against 15, 16 GB against 15 and 9 cores
    // against 8.
    Limitations tooMuch = LimitationsBuilder.from(TimeInterval.minutes(16))
        .setMemoryLimit(MemoryUnit.gigabyte(16)).setCoreLimit(9).build();
    try {
      validator.validate(request(tooMuch, new SvnBranchAndRevision("trunk", 5), Optional.of("setprop"),
          Optional.of("../../etc/passwd"), ImmutableSet.of("a=b;rm", "noValue")));
      Assert.fail();
    } catch (ValidationException e) {
      String[] lines = e.getMessage().split("\n");
      // Eight lines: three limits, the revision, the configuration, the specification and each of
      // the two options. 'noValue' has no '=' and 'a=b;rm' holds a ';'.
      Assert.assertEquals(e.getMessage(), 8, lines.length);
      // Index 3 fixes the order, with the three limit lines before the revision line; trunk is
      // allowed only at its head, not at revision 5.
      Assert.assertTrue(lines[3], lines[3].startsWith("trunk:5 is not an allowed"));
      // Index 6 is the first option, coming after the configuration and specification lines at 4
      // and 5.
      Assert.assertTrue(lines[6], lines[6].contains("disallowed characters ';'"));
    }
  }

  @Test
  public void rejectedTextWithAPercentSignIsReported() {
    try {
      validator.validate(request(WITHIN, new SvnBranchHead("trunk"), Optional.of("50%"),
          Optional.<String>absent(), ImmutableSet.<String>of()));
      Assert.fail();
    } catch (ValidationException e) {
      // The '%' must reach the message unchanged, so the rejected text has to be joined in as
      // plain text and never used as a format pattern.
      Assert.assertEquals("50%: disallowed configuration.", e.getMessage());
    }
  }

  @Test
  public void missingLimitsAndOtherRevisionsAreRejected() {
    try {
      validator.validate(request(LimitationsBuilder.from(TimeInterval.seconds(1)).build(), new SvnTag("v1"),
          Optional.<String>absent(), Optional.<String>absent(), ImmutableSet.<String>of()));
      Assert.fail();
    } catch (ValidationException e) {
      // Limitations built from a time alone lack memory and cores, and each gap is reported on its
      // own line; tags are not among the allowed patterns. The lines are joined by newlines with
      // no trailing newline.
      Assert.assertEquals("No memory limitation is given.\nNo cpu core limitation is given.\n"
          + "v1 is not an allowed svn revision.", e.getMessage());
    }
  }
}
