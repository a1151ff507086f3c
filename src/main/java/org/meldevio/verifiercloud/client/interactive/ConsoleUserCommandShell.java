package org.meldevio.verifiercloud.client.interactive;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.inject.Inject;

import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.client.files.ClientFileStorage;
import org.meldevio.verifiercloud.client.interactive.commands.ShellCommand;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.run_storage.ClientRunStorage;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.PermanentStorageException;
import org.meldevio.verifiercloud.global.util.system.SystemInformationProvider;

/**
 * This class represents a user command shell met the user can interact with a
 * backend web client using the command line.
 * 
 */
public class ConsoleUserCommandShell implements UserCommandShell {

	/**
	 * The system information provider used by this object. It will be given to
	 * other objects.
	 */
	private final SystemInformationProvider sysInfoProvider;

	/**
	 * The {@link MemoryLogger} that is used by this object.
	 */
	private final MemoryLogger logger;

	/**
	 * The {@link UncaughtExceptionHandler} used for all exceptions thrown by
	 * this object.
	 */
	private final UncaughtExceptionHandler uncaughtExceptionHandler;

	/**
	 * The console this shell is waiting for user commands on.
	 */
	private final UserConsole userConsole;

	/**
	 * The connection to a master to send commands to.
	 */
	private final MasterConnection masterConnection;

	/**
	 * The client application that will be stopped if this shell has terminated
	 * (either by using the 'exit' command or by encountering a connection
	 * failure).
	 */
	private final ApplicationService client;

	/**
	 * The file storage for this shell and all commands called by it (e.g. to
	 * provide methods to store cloud runs etc.).
	 */
	private final ClientFileStorage clientFileStorage;

	/**
	 * The run storage for this shell and all commands called by it (e.g. to
	 * allow for storage between two commands or to store cloud runs).
	 */
	private final ClientRunStorage runStorage;

	/**
	 * This flag indicates whether a console user is active.
	 * 
	 * IMPORTANT: When adding more objects that have to be stopped if the input
	 * reader stops reading, consider these to be volatile as well since the
	 * input reader does not detect 'exit'-commands etc.
	 */
	private volatile boolean programActive = false;

	/**
	 * The thread used to continuously read user commands.
	 */
	private volatile Thread readingThread;

	/**
	 * The environment to use for executing shell commands.
	 */
	private final CommandEnvironment commandEnv;

	/**
	 * Creates a new UserCommandShell.
	 */
	@Inject
	public ConsoleUserCommandShell(UserConsole userConsole, ApplicationService client, MasterConnection masterConnection,
			ClientRunStorage runStorage, ClientFileStorage clientFileStorage, SystemInformationProvider sysInfoProvider,
			UncaughtExceptionHandler uncaughtExceptionHandler, MemoryLogger logger) {

		this.logger = Preconditions.checkNotNull(logger);
		this.userConsole = Preconditions.checkNotNull(userConsole);
		this.masterConnection = Preconditions.checkNotNull(masterConnection);
		this.client = Preconditions.checkNotNull(client);
		this.runStorage = Preconditions.checkNotNull(runStorage);
		this.clientFileStorage = Preconditions.checkNotNull(clientFileStorage);
		this.sysInfoProvider = Preconditions.checkNotNull(sysInfoProvider);

		// Not null-checked. A null handler leaves the reading thread with default
		// uncaught-exception handling.
		this.uncaughtExceptionHandler = uncaughtExceptionHandler;
		// Calls an overridable method during construction. An override runs before a subclass's
		// own fields are assigned.
		this.commandEnv = this.createInitialCommandEnvironment();
	}

	protected CommandEnvironment createInitialCommandEnvironment() {
		return new DefaultCommandEnvironment(this.userConsole, this.client, this.masterConnection, this.runStorage,
				this.clientFileStorage, this.sysInfoProvider, this.logger);
	}

	@Override
	public void openShell() {
		try {
			clientFileStorage.initialize();
		} catch (PermanentStorageException | IOException e) {
			userConsole.println("Cannot initialize the file storage: " + e.getMessage()
					+ "The client will be stopped.");
			client.stop();
			return;
		}

		// check connection to master
		if (!masterConnection.isConnected()) {
			userConsole.println("Cannot connect to master " + masterConnection.getMasterHostName() + ".\n"
					+ "The client will be stopped.");
			client.stop();

		} else {
			// establish a connection to the server, start reading thread
			// if this one has not been started yet
			Preconditions.checkState(readingThread == null);
			// Set before the thread starts, otherwise the reader loop could exit at once.
			programActive = true;
			readingThread = new Thread(new CommandInputReader(), getClass().getSimpleName());
			readingThread.setUncaughtExceptionHandler(this.uncaughtExceptionHandler);
			readingThread.start();
		}
	}

	@Override
	public void terminateShell() {
		// Only the first call closes stdin. Later calls do nothing.
		if (this.programActive) {
			this.programActive = false;

			// The thread might block at reading user inputs which he won't for
			// exit commands entered by the user
			// Therefore, a possibly waiting BufferedReader is closed when
			// exiting the shell
			try {
				// Closing System.in is process-wide, and nothing can read stdin afterwards.
				System.in.close();
			} catch (IOException e) {
				this.logger.logf(Level.WARNING, e, "IOException when closing stdin: %s", e.getMessage());
			}
		}
	}

	private String getCurrentPrompt() {
		// For example, the extension "user@host" gives the prompt "user@host> ".
		return this.commandEnv.getPromptExtension() + "> ";
	}

	/**
	 * This class present a runner for reading inputs from the console the shell
	 * is listening on, parse the commands and execute them if they are
	 * applicable.
	 * 
	 * Once this thread is started it executes until the program is stopped or
	 * the user input reaches its end.
	 * 
	 */
	private class CommandInputReader implements Runnable {
		/**
		 * {@inheritDoc}
		 * 
		 * This method is executed asynchronously. Waits for user commands and
		 * executes them.
		 * 
		 * Stops the client application when the user input reaches its end.
		 */
		@Override
		public void run() {
			// print connection message
			userConsole.println(masterConnection.isConnected() ? "Connection to Master established."
					: "Warning: Connection to Master not established (Offline mode).");

			// enter shell command execution loop
			while (programActive) {
				String rawInput = userConsole.readLine(getCurrentPrompt());
				// End of input stops the whole client application, not just this shell.
				if (rawInput == null) {
					// user input reached EOF
					client.stop();
					return;
				}

				// Splits on single spaces or tabs and drops the empty pieces between runs. "run
				// a\tb" gives [run, a, b], and a blank line gives no tokens.
				Iterable<String> commandTokens = Splitter.on(Pattern.compile("[ \t]")).omitEmptyStrings()
						.split(rawInput);
				executeCommand(rawInput, commandTokens);
			}
		}

		/**
		 * Executes the command specified by the first token of a list of tokens
		 * and writes out the result of the execution to the user console.
		 * 
		 * @param rawInput
		 *            the raw input that has been parsed
		 * @param commandTokens
		 *            the tokens of the raw input - think of these as pieces of
		 *            string split by whitespace or tab characters
		 */
		private void executeCommand(final String rawInput, Iterable<String> commandTokens) {

			// Get the next available command
			Iterator<String> tokenIt = commandTokens.iterator();

			// Empty or whitespace-only lines are ignored without a message.
			if (!tokenIt.hasNext()) {
				return;
			}

			// Consumes the first token as the command name. With DefaultCommandEnvironment this
			// never returns null, because its catch-all command matches anything.
			ShellCommand cmd = commandEnv.getApplicableCommand(tokenIt);

			// Command arguments missing?
			if (FluentIterable.from(commandTokens).size() <= cmd.argumentDescription().size()) {
				// The token count includes the command name. A command describing two arguments
				// therefore needs at least three tokens to run.
				userConsole.println("Missing arguments! Please provide at least the following:");
				for (Map.Entry<String, String> currentArgument : cmd.argumentDescription().entrySet()) {
					userConsole.println(String.format("\t%s\t%s", currentArgument.getKey(), currentArgument.getValue()));
				}
			} else {
				// Execute
				try {
					// tokenIt is already past the command name and yields only the arguments.
					cmd.process(rawInput, tokenIt);
				} catch (CommandParseException e) {
					userConsole.println("Wrong command usage: " + e.getMessage());
				}
			}
		}
	}
}
