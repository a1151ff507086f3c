package org.meldevio.verifiercloud.global.permanent_storage;

import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

/**
 * A storage file parser whose option values can also come from the command line. Any argument it
 * does not consume is handed back to the caller.
 */
public interface ConfigurationHandler<T> extends StorageFileParser<T> {

  /**
   * Reads parameters form the command line. Non-consumed parameters will be returned.
   * NOT Claimed parameters will be ignored
   *
   * @param commandlineParameters The command line parameters
   * @return The un-consumed parameters
   * @throws InvalidOptionException Thrown if a wrong configuration option is provided.
   */
  public CommandLineArguments claimParameters(CommandLineArguments commandlineParameters)
      throws InvalidOptionException;
}
