/*
 * Builds a fixed high-priority collection of three runs: a human-readable disk usage listing, a
 * loop that counts for about a minute, and a working-directory print. All three share one worker
 * result file, which defaults to output.txt.
 */
package org.meldevio.verifiercloud.client.run_builders;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;
import org.meldevio.verifiercloud.transportable.file_hierarchy.RelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.StringRelativePath;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;

public class TrivialTestRunCollectionBuilder implements RunCollectionBuilder<RunCollectionCreationException> {

  private final RelativePath outputFileName;

  public TrivialTestRunCollectionBuilder(RelativePath outputFileName) {
    this.outputFileName = Preconditions.checkNotNull(outputFileName);
  }

  public TrivialTestRunCollectionBuilder() {
    this.outputFileName = StringRelativePath.from("output.txt");
  }

  @Override
  public RunCollection createRunCollection()
  {
    List<Run> runs = Lists.newArrayList();

    // The runs are added in a fixed order: disk usage, long loop, working directory.
    runs.add(dfRun());
    runs.add(longRun());
    runs.add(pwdRun());

    return DefaultRunCollection
        .forRuns(runs)
        .setInitialPriority(SchedulingPriority.HIGH)
        .build();
  }

  private Run dfRun() {
    List<String> trivialCommand = ImmutableList.of("df", "-h");
    return buildRun(trivialCommand);
  }

  private Run longRun() {
    // These tokens only form a shell loop once they are joined into one line; the loop prints 1 to
    // 60 with a one-second sleep after each number, then prints "finished".
    List<String> command =
        ImmutableList.<String>builder()
            .add("for", "i", "in", "`seq 1 60`;")
            .add("do", "echo", "$i;")
            .add("sleep 1;", "done;", "echo", "finished")
            .build();
    return buildRun(command);
  }

  private Run pwdRun() {
    List<String> command = ImmutableList.of("pwd");
    return buildRun(command);
  }

  /**
   * Each run gets only its command and the shared result file, with no input files, limitations or
   * execution path set.
   */
  private Run buildRun(List<String> command) {
    return RunBuilder.forCommand(command)
                             .setWorkerResultFile(outputFileName)
                             .build();
  }
}
