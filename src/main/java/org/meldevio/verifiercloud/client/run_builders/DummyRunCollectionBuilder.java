/*
 * Builds a fixed run collection holding a single run of the command "test" "command", with no
 * files or limitations set; nothing here throws T, which only widens the declared exceptions.
 */
package org.meldevio.verifiercloud.client.run_builders;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.meldevio.verifiercloud.transportable.collections.DefaultRunCollection;
import org.meldevio.verifiercloud.transportable.collections.RunCollection;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;

public class DummyRunCollectionBuilder<T extends Throwable> implements RunCollectionBuilder<T> {

  @Override
  public RunCollection createRunCollection()
      throws RunCollectionCreationException, T {
    Run run = RunBuilder.forCommand(ImmutableList.of("test", "command")).build();
    return DefaultRunCollection.forRuns(Lists.newArrayList(run)).build();
  }

}
