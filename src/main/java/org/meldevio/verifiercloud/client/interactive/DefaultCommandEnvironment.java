/*
 * Builds the shell's command list and resolves the first input token to a command. The constructor
 * registers the master, log, result, run-collection, help and exit commands, then a catch-all that
 * accepts every name. registerAvailableCommand keeps that catch-all at the end of the list.
 * getApplicableCommand scans the list in order and returns the first command whose isApplicable
 * accepts the token, so earlier entries take precedence and unknown names reach the catch-all. The
 * prompt is formed from the master connection's authorization and host name.
 */
package org.meldevio.verifiercloud.client.interactive;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.interactive.commands.AbstractShellCommand;
import org.meldevio.verifiercloud.client.interactive.commands.AuthenticationShellCommand;
import org.meldevio.verifiercloud.client.interactive.commands.ChangePriorityShellCommand;
import org.meldevio.verifiercloud.client.interactive.commands.ExitShellCommand;
import org.meldevio.verifiercloud.client.interactive.commands.MasterInfoCommand;
import org.meldevio.verifiercloud.client.interactive.commands.PrintLogsShellCommand;
import org.meldevio.verifiercloud.client.interactive.commands.ResultsShellCommand;
import org.meldevio.verifiercloud.client.interactive.commands.RunCollectionCreationShellCommand;
import org.meldevio.verifiercloud.client.interactive.commands.ShellCommand;
import org.meldevio.verifiercloud.client.interactive.commands.StopMasterShellCommand;
import org.meldevio.verifiercloud.client.interactive.commands.StopRunCollectionCommand;
import org.meldevio.verifiercloud.client.interactive.commands.WorkerControlShellCommand;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.run_storage.ClientRunStorage;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;

/**
 * This is the default implementation of a command environment which is used by
 * the shell application implemented by this project. It installs a list of
 * shell commands using the CLI.
 * 
 */
public class DefaultCommandEnvironment implements CommandEnvironment {

	/**
	 * The console this shell is waiting for user commands on.
	 */
	private final UserConsole userConsole;

	/**
	 * The connection to a master to send commands to.
	 */
	private final MasterConnection masterConnection;

	/**
	 * The list of shell commands available in this environment.
	 */
	private final List<ShellCommand> availableCommands = Lists.newArrayList();

	/**
	 * Only userConsole is null-checked here; the other dependencies are passed straight into the
	 * commands.
	 */
	public DefaultCommandEnvironment(final UserConsole userConsole, final ApplicationService client,
			final MasterConnection masterConnection, final ClientRunStorage runStorage,
			final ClientFileStorage clientFileStorage, final SystemInformationProvider sysInfoProvider,
			final MemoryLogger logger) {
		this.userConsole = Preconditions.checkNotNull(userConsole);
		// Kept only for building the prompt in getPromptExtension.
		this.masterConnection = masterConnection;

		// available commands
		this.registerAvailableCommand(new AuthenticationShellCommand(masterConnection, this.userConsole, sysInfoProvider));
		this.registerAvailableCommand(new PrintLogsShellCommand(logger, this.userConsole));
		this.registerAvailableCommand(new MasterInfoCommand(masterConnection, this.userConsole));
		// Held in a local because RunCollectionCreationShellCommand receives the same instance.
		final ResultsShellCommand resultCommand = new ResultsShellCommand(masterConnection, runStorage, this.userConsole);
		this.registerAvailableCommand(resultCommand);
		this.registerAvailableCommand(new StopMasterShellCommand(masterConnection, this.userConsole));
		this.registerAvailableCommand(new WorkerControlShellCommand(masterConnection, this.userConsole));
		this.registerAvailableCommand(new ChangePriorityShellCommand(masterConnection, this.userConsole));
		this.registerAvailableCommand(new RunCollectionCreationShellCommand(masterConnection, resultCommand,
				clientFileStorage, this.userConsole));
		this.registerAvailableCommand(new StopRunCollectionCommand(masterConnection, this.userConsole));
		// Help reads the live list each time it runs, so commands registered after construction
		// are listed too.
		this.registerAvailableCommand(new PrintHelpCommand());
		this.registerAvailableCommand(new ExitShellCommand(client, this.userConsole));
		// The catch-all matches every name and must stay last. Commands registered after it
		// through registerAvailableCommand are inserted before it.
		this.registerAvailableCommand(new DefaultShellCommand());
	}

	@Override
	public String getPromptExtension() {
		return String.format("%s@%s", this.masterConnection.getAuthorization(), this.masterConnection.getMasterHostName());
	}

	@Override
	public void registerAvailableCommand(final ShellCommand command) {
		// Not synchronized. It adds to the same list that lookup and help iterate over.
		final int size = this.availableCommands.size();
		// Example: with [A, B, Default], size is 3, so a new C is inserted at index 2, giving [A,
		// B, C, Default]. Before the catch-all is registered, commands are simply appended.
		if (size > 0 && this.availableCommands.get(size - 1) instanceof DefaultShellCommand) {
			this.availableCommands.add(size - 1, command);
		} else {
			this.availableCommands.add(command);
		}
	}

	@Override
	public ShellCommand getApplicableCommand(final Iterator<String> commandTokens) {
		// An empty iterator throws IllegalArgumentException. Only the first token is consumed, and
		// the remaining tokens are left for the command's process.
		Preconditions.checkArgument(commandTokens.hasNext(), "No command given.");

		final String command = commandTokens.next();
		for (final ShellCommand shellCommand : this.availableCommands) {
			if (shellCommand.isApplicable(command)) {
				return shellCommand;
			}
		}

		// Reached only if the list holds no command that accepts the token, which cannot happen
		// while the catch-all is in it.
		throw new RuntimeException("No command found.");
	}

	@Override
	public List<ShellCommand> getAvailableCommands() {
		// Returns the field itself rather than a copy, so a caller that changes it also changes
		// lookup and help output.
		return availableCommands;
	}

	/**
	 * Prints the output of the "help" command.
	 */
	private class PrintHelpCommand extends AbstractShellCommand {

		@Override
		public String getCommandName() {
			return "help";
		}

		@Override
		public void process(final String rawCommand, final Iterator<String> tokens) throws CommandParseException {
			// Prints each command's help text in list order, including the catch-all's empty text.
			userConsole.println("Available commands:\n");
			for (final ShellCommand shellCommand : getAvailableCommands()) {
				userConsole.println(shellCommand.getHelpText());
			}
		}
	}

	/**
	 * prints errors occuring during the input of the command (mainly unknown
	 * command)
	 */
	private class DefaultShellCommand extends AbstractShellCommand {

		@Override
		public boolean isApplicable(String command) {
			// Accepts any token, which is why it has to stay behind every other command.
			return true;
		}

		@Override
		public void process(final String rawCommand, final Iterator<String> tokens) throws CommandParseException {
			// Echoes the whole input line, not just the unmatched first token.
			userConsole.println("Unknown command: " + rawCommand);
		}

		@Override
		public String getHelpText() {
			// Empty help text and name, so in the help output it shows up only as a blank line.
			return "";
		}

		@Override
		public String getCommandName() {
			return "";
		}

	}

}
