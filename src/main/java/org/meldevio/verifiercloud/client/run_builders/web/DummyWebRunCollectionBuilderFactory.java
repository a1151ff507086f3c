/*
 * Stands in for the web builder factory when no real runs should be built: initialize and cleanUp
 * do nothing, and every request yields a DummyRunCollectionBuilder.
 */
package org.meldevio.verifiercloud.client.run_builders.web;

import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.run_builders.DummyRunCollectionBuilder;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionBuilder;

public class DummyWebRunCollectionBuilderFactory implements WebRunCollectionBuilderFactory
{

  @Override
  public RunCollectionBuilder<RefNotFoundException> createWebRunCollectionBuilder(
      final StartRunInformation pStartRunInformation
  )
  {
    // The request is ignored, and a new dummy builder is returned on every call, with no
    // initialization needed first.
    return new DummyRunCollectionBuilder<RefNotFoundException>();
  }

  @Override
  public void initialize() {}

  @Override
  public void cleanUp() {}
}
