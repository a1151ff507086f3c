/*
 * Tests the worker host list read by WorkerInformationHandler. Each line holds a hostname,
 * optionally followed by the login check flag, a path and the reverse tunnel flag, separated by
 * colons, and comment and blank lines are skipped. The tests also check that parse errors carry
 * the line number, that the hosts command-line option replaces the file's entries whatever the
 * call order, and that write produces text that parses back to the same hosts.
 */
package org.meldevio.verifiercloud.master.configuration.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.CharSource;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.List;

import org.junit.Test;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.DefaultCommandLineArguments;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

public class WorkerInformationHandlerTest {

  /**
   * Parses the text into the handler and copies the result into a list so tests can index it.
   */
  private static List<WorkerStartInformation> parse(WorkerInformationHandler handler, String text)
      throws Exception {
    handler.parse(CharSource.wrap(text), "WorkerInformation");
    return Lists.newArrayList(handler.getParseResult());
  }

  @Test
  public void linesGiveHostsWithOptionalFields() throws Exception {
    // Worked input: the comment and blank lines are skipped, the spaces around h1 are trimmed, and
    // h2 sets all three optional fields.
    List<WorkerStartInformation> hosts = parse(new WorkerInformationHandler(),
        "# comment\n\n  h1  \nh2:off:/work:on\nh3::/data\nh4:default::\n");

    assertEquals(4, hosts.size());
    WorkerStartInformation h1 = hosts.get(0);
    assertEquals("h1", h1.getHostname());
    // Defaults for a bare hostname: login check on, no path, no reverse tunnel.
    assertTrue(h1.enableUserLoginCheck());
    assertEquals(Optional.<String>absent(), h1.getPath());
    assertFalse(h1.useReverseTunnel());

    WorkerStartInformation h2 = hosts.get(1);
    assertFalse(h2.enableUserLoginCheck());
    assertEquals(Optional.of("/work"), h2.getPath());
    assertTrue(h2.useReverseTunnel());

    // An empty or "default" component keeps the builder's default.
    assertTrue(hosts.get(2).enableUserLoginCheck());
    assertEquals(Optional.of("/data"), hosts.get(2).getPath());
    assertTrue(hosts.get(3).enableUserLoginCheck());
    assertEquals(Optional.<String>absent(), hosts.get(3).getPath());
  }

  @Test
  public void badFlagReportsItsLineNumber() throws Exception {
    try {
      // The error offset is the 1-based line number, with comment lines counted, so maybe on the
      // third line gives 3.
      parse(new WorkerInformationHandler(), "# hosts\nh1\nh2:maybe\n");
      fail();
    } catch (ParseException e) {
      assertEquals(3, e.getErrorOffset());
    }
    try {
      parse(new WorkerInformationHandler(), "h1:on:/p:sometimes\n");
      fail();
    } catch (ParseException e) {
      assertEquals(1, e.getErrorOffset());
    }
  }

  @Test
  public void hostsOptionReplacesTheFileEitherWay() throws Exception {
    // The option value a, ,b, yields only a and b, because its empty and blank entries are
    // dropped.
    CommandLineArguments args = new DefaultCommandLineArguments(
        ImmutableMap.of("hosts", "a, ,b,", "local-path", "/x"), ImmutableList.<String>of());

    WorkerInformationHandler fileFirst = new WorkerInformationHandler();
    parse(fileFirst, "f1\nf2\n");
    // hosts is claimed and removed, and local-path is handed back for other handlers.
    CommandLineArguments rest = fileFirst.claimParameters(args);
    assertEquals(ImmutableMap.of("local-path", "/x"), rest.getNamedArguments());

    WorkerInformationHandler optionFirst = new WorkerInformationHandler();
    optionFirst.claimParameters(args);
    parse(optionFirst, "f1\n");

    // Both orders give only the hosts from the option, so f1 and f2 from the file are discarded
    // either way.
    for (WorkerInformationHandler handler : ImmutableList.of(fileFirst, optionFirst)) {
      List<String> names = Lists.newArrayList();
      for (WorkerStartInformation info : handler.getParseResult()) {
        names.add(info.getHostname());
      }
      assertEquals(ImmutableList.of("a", "b"), names);
    }
  }

  @Test
  public void writtenListIsReadBackUnchanged() throws Exception {
    WorkerInformationHandler handler = new WorkerInformationHandler();
    // Round trip: the written and reparsed hosts must match field by field, in the same order.
    List<WorkerStartInformation> hosts = parse(handler, "h1:off:/work:on\nh2\n");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    handler.write(out);
    List<WorkerStartInformation> reread =
        parse(new WorkerInformationHandler(), new String(out.toByteArray(), Charsets.UTF_8));

    assertEquals(hosts.size(), reread.size());
    for (int i = 0; i < hosts.size(); i++) {
      WorkerStartInformation before = hosts.get(i);
      WorkerStartInformation after = reread.get(i);
      assertEquals(before.getHostname(), after.getHostname());
      assertEquals(before.getPath(), after.getPath());
      assertEquals(before.enableUserLoginCheck(), after.enableUserLoginCheck());
      assertEquals(before.useReverseTunnel(), after.useReverseTunnel());
    }

    // An empty list is written as the explanation only, which parses to no hosts.
    out.reset();
    handler.write(out, ImmutableList.<WorkerStartInformation>of());
    assertTrue(Iterables.isEmpty(
        parse(new WorkerInformationHandler(), new String(out.toByteArray(), Charsets.UTF_8))));
  }
}
