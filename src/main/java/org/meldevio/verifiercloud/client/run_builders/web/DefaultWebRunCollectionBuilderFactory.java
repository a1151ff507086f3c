/*
 * Builds one WebRunCollectionBuilder per web run request and hands every builder the same shared
 * tool command, priorities, program files provider, git manager, file storage and logger. The
 * injector fills these through the constructor, the three configuration values coming from the
 * "command", "normalPriority" and "premiumPriority" bindings. Callers must call initialize exactly
 * once before asking for builders. initialize prepares the program files provider, and cleanUp
 * passes the release request on to it.
 */
package org.meldevio.verifiercloud.client.run_builders.web;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.meldevio.verifiercloud.client.applications.webclient.git_handling.GitManager;
import org.meldevio.verifiercloud.client.applications.webclient.program_files.ProgramFilesProvider;
import org.meldevio.verifiercloud.client.applications.webclient.run_infomation.StartRunInformation;
import org.meldevio.verifiercloud.client.files.WebClientFileStorage;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.transportable.collections.SchedulingPriority;

public class DefaultWebRunCollectionBuilderFactory implements WebRunCollectionBuilderFactory
{

  /**
   * Guards the one-time initialization. It starts false, initialize flips it to true, and
   * createWebRunCollectionBuilder checks it.
   */
  private final AtomicBoolean initialiezed = new AtomicBoolean(false);

  private final WebClientFileStorage clientFileStorage;
  private final ProgramFilesProvider programFilesProvider;
  private final GitManager gitManager;
  private final Logger logger;

  private final ImmutableList<String> toolCommand;
  private final SchedulingPriority normalPriority;
  private final SchedulingPriority premiumPriority;

  @Inject
  public DefaultWebRunCollectionBuilderFactory(
      final WebClientFileStorage pClientFileSorage,
      final ProgramFilesProvider pProgramFilesProvider,
      final GitManager pGitManager,
      final Logger pLogger,

      @Named("command") final ImmutableList<String> pToolCommand,
      @Named("normalPriority") final SchedulingPriority pNormalPriority,
      @Named("premiumPriority") final SchedulingPriority pPremiumPriority
  )
  {
    // Each dependency is null-checked eagerly, so a missing binding fails at construction with
    // NullPointerException and not later, when a builder first uses it.
    this.clientFileStorage = checkNotNull(pClientFileSorage);
    this.gitManager = checkNotNull(pGitManager);
    this.logger = checkNotNull(pLogger);

    this.toolCommand = checkNotNull(pToolCommand);

    this.programFilesProvider = checkNotNull(pProgramFilesProvider);
    this.normalPriority = checkNotNull(pNormalPriority);
    this.premiumPriority = checkNotNull(pPremiumPriority);
  }

  @Override
  public void initialize() throws IOException, GitAPIException, PermanentStorageException
  {
    // getAndSet returns the old value, so a second call throws IllegalStateException. The flag is
    // set before the provider is initialized, so if that initialization throws, the factory still
    // counts as initialized and a retry is rejected.
    checkState(!initialiezed.getAndSet(true));
    this.programFilesProvider.initialize();
  }

  @Override
  public void cleanUp()
  {
    // Delegates straight to the provider without consulting the initialization flag.
    this.programFilesProvider.cleanUp();
  }

  @Override
  public WebRunCollectionBuilder createWebRunCollectionBuilder(
      final StartRunInformation pStartRunInformation
  )
  {
    // Throws IllegalStateException if initialize has not run yet.
    checkState(initialiezed.get());
    // Every call creates a fresh builder for the given request. Only the request differs between
    // builders; the other arguments are the factory's shared instances.
    return new WebRunCollectionBuilder(
        pStartRunInformation,
        toolCommand,
        normalPriority,
        premiumPriority,

        programFilesProvider,
        gitManager,
        clientFileStorage,
        logger
    );
  }
}
