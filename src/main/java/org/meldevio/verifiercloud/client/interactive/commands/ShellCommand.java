package org.meldevio.verifiercloud.client.interactive.commands;

import com.google.common.collect.ImmutableMap;

import java.util.Iterator;

import org.meldevio.verifiercloud.client.interactive.CommandParseException;

/**
 * A ShellCommand represents a command entered into the command line shell.
 * All necessary processing for this command should be implemented in the method {@link #process}.
 */
public interface ShellCommand {
  
  /**
   * Get the command name of this command, i.e., how to invoke a command.
   * 
   * @return the command name
   */
  String getCommandName();
  
  /**
   * Check if this ShellCommand is a valid one that can be executed.
   * 
   * @param rawCommand the raw command entered into the command line shell as it was entered. 
   * 	     Note that the command name is not yet stripped.
   * @return true iff this is a valid command that can be executed via the {@link #process} method
   */
  boolean isApplicable(String rawCommand);

  /**
   * Process a ShellCommand, i.e., take care of the supplied arguments.
   * Note that a ShellCommand is free to not to anything at all with its arguments, not even to check their
   * validity.
   * 
   * @param rawCommand the command used to invoke this command.
   * @param remainingTokens the arguments supplied for this command, if there are any other arguments
   * @throws CommandParseException if there is a problem while parsing the arguments. This method
   * 	     is free to do nothing at all with its arguments, thus not check them.
   */
  void process(String rawCommand, Iterator<String> remainingTokens) throws CommandParseException;
  
  /**
   * This method returns a simple help text for using this command.
   * 
   * @return a simple help text for using this command.
   */
  String getHelpText();
  
  /**
   * This method describes the arguments for this command.
   * It is OK for this method to return an empty map for a command without arguments.
   * @return a map from possible arguments to help texts 
   */
  ImmutableMap<String, String> argumentDescription();
}
