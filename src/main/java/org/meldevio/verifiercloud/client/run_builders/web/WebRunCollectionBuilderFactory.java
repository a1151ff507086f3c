/*
 * Contract for producing web run collection builders. initialize prepares shared resources and may
 * fail with I/O, git or storage errors, and cleanUp releases them. The default implementation
 * requires initialize before any builder is requested.
 */
package org.meldevio.verifiercloud.client.run_builders.web;

import java.io.IOException;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.run_builders.RunCollectionBuilder;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;

public interface WebRunCollectionBuilderFactory
{
  RunCollectionBuilder<RefNotFoundException> createWebRunCollectionBuilder(
      StartRunInformation pStartRunInformation);

  void initialize() throws IOException, GitAPIException, PermanentStorageException;

  void cleanUp();
}
