/*
 * Program-mode factory of the help mode: the text methods delegate to HelpCommandLineOptions,
 * createModule returns a HelpModule built from the arguments alone, and the mode offers no
 * configuration handlers.
 */
package org.meldevio.verifiercloud.help;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.Path;

import org.meldevio.verifiercloud.global.application.AbstractCloudModule;
import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.application.ProgramModeFactory;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;

public class HelpFactory implements ProgramModeFactory {

  @Override
  public String getOptions() {
    return HelpCommandLineOptions.getOptions();
  }

  @Override
  public String getHelpText() {
    return HelpCommandLineOptions.getHelpText();
  }

  @Override
  public String getOptionDescription() {
    return HelpCommandLineOptions.getOptionDescription();
  }

  /**
   * The user configuration path is ignored, because the help module needs nothing but the
   * arguments.
   */
  @Override
  public AbstractCloudModule createModule(CommandLineArguments commandLineArguments, Path userConfigurationpath)
      throws IOException {
    return new HelpModule(commandLineArguments);
  }

  @Override
  public ImmutableCollection<ConfigurationHandler<?>> getConfigurationHandlers(Logger logger) {
    // An empty set; Help treats an empty handler collection as a mode without a printable default
    // configuration.
    return ImmutableSet.of();

  }

}
