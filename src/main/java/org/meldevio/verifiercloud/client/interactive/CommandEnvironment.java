package org.meldevio.verifiercloud.client.interactive;

import java.util.Iterator;
import java.util.List;

import org.meldevio.verifiercloud.client.interactive.commands.ShellCommand;

/**
 * This class methods to query information about the environment in which a
 * command is executed. Additionally, it manages all the commands available in
 * this current environment.
 *
 */
public interface CommandEnvironment {

	/**
	 * Returns a list of all available shell commands.
	 */
	public List<ShellCommand> getAvailableCommands();

	/**
	 * Returns the first shell command whose requirements are at least partly
	 * fulfilled and which is the most specific, if more than one command match.
	 */
	public ShellCommand getApplicableCommand(Iterator<String> commandTokens);

	/**
	 * Returns the extension that is prepended to the normal prompt. It should
	 * not end with a ">" and not include quotes.
	 */
	public String getPromptExtension();

	/**
	 * Register a new command. After calling this method, this instance's shell
	 * will recognize the given command. This method is not thread-safe.
	 *
	 * @param shellCommand
	 */
	public void registerAvailableCommand(final ShellCommand shellCommand);

}
