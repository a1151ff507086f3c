/*
 * Guice module of the help mode. initialize rejects positional arguments. configure installs the
 * operating-system-specific bindings, binds the command-line arguments under the name Help's
 * constructor expects, binds a logger built with SEVERE for standard error, and binds
 * ApplicationService to Help.
 */
package org.meldevio.verifiercloud.help;

import com.google.common.base.Preconditions;
import com.google.inject.name.Names;

import java.util.logging.Level;

import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.ApplicationInitializationException;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.global.util.system.guice.OperatingSystemSpecificBindingsModule;

public class HelpModule extends AbstractCloudModule {

  private final CommandLineArguments commandLineArguments;

  public HelpModule(CommandLineArguments commandLineArguments) {
    // A null argument fails here, so configure's toInstance binding always gets a value.
    this.commandLineArguments = Preconditions.checkNotNull(commandLineArguments);
  }

  @Override
  public void initialize() throws ApplicationInitializationException {
    // Only named arguments mean anything to Help, so any positional argument fails initialization
    // with ApplicationInitializationException.
    if (!commandLineArguments.getPositionalArguments().isEmpty()) {
      throw new ApplicationInitializationException("Help mode does not support positional arguments");
    }
  }

  @Override
  protected void configure() {
    install(new OperatingSystemSpecificBindingsModule());

    // The name must match the @Named annotation on Help's constructor, or the injector cannot
    // build Help.
    bind(CommandLineArguments.class).annotatedWith(Names.named("commandLineArguments"))
        .toInstance(commandLineArguments);

    Logger logger = LoggerBuilder.create().logToStdError(Level.SEVERE).build();
    bind(Logger.class).toInstance(logger);
    // As an eager singleton, Help is created when the injector is built, not on first request.
    bind(ApplicationService.class).to(Help.class).asEagerSingleton();
  }

}
