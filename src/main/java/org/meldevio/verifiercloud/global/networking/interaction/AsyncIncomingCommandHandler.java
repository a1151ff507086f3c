package org.meldevio.verifiercloud.global.networking.interaction;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;

/**
 * A default implementation of a CommandExecutor.
 * This implementation executes on incoming command (which is in the form of
 * higher-order-function object [Command]) by applying the given
 * objects (from which concrete class the command is still unknown) to an object
 * of a specific class (the given API object), that has methods which fulfill the required
 * properties on that object.
 */
public class AsyncIncomingCommandHandler<ConcreteAPI extends API> implements IncomingCommandHandler<ConcreteAPI> {

	/**
	 * Messages from the server. Will be processed by this clas as soon as possible.
	 */
	private final BlockingQueue<CommandAbstractionConnection<?>> incomingCommands = new LinkedBlockingQueue<>();

	private volatile AtomicBoolean active = new AtomicBoolean(false);

	/** The exception handler for the thread that executes the handler */
	private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;


	private final ConcreteAPI api;

	private final Logger logger;

	public AsyncIncomingCommandHandler(ConcreteAPI pApi, UncaughtExceptionHandler pUncaughtExceptionHandler,
			Logger pLogger) {
		api = checkNotNull(pApi);
		logger = checkNotNull(pLogger);
		uncaughtExceptionHandler = checkNotNull(pUncaughtExceptionHandler);
	}

	@Override
	public void start() {
		checkState(!active.getAndSet(true));

		Runnable messageThread = new CommandHandlerRunnable();
		Thread listeningThread = new Thread(messageThread, getClass().getSimpleName() + "-" +
				api.getClass().getSimpleName()
				+ "-" + "Thread");

		listeningThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
		listeningThread.start();
	}

	/**
	 * Add a new command to the list of commands that should be applied to the api object.
	 *
	 * @param cmd a command
	 * @return {@code true} iff the method was active and now added the command to the
	 * list of commands
	 */
	@Override
	public <A extends NetworkAbstraction<?, ?, ConcreteAPI>> boolean addCommand(A sender,
			Command<A, ? super ConcreteAPI> cmd) {

		boolean active = this.active.get();
		if (active) {
			incomingCommands.add(new CommandAbstractionConnection<>(sender, cmd));
		}
		return active;
	}

	@Override
	public void stop() {
		active.set(false);
	}

	private class CommandHandlerRunnable implements Runnable {

		@Override
		public void run() {

			CommandAbstractionConnection<?> cmd = null;

			while (active.get()) {

				try {
					cmd = incomingCommands.poll(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					continue;
				}

				if (cmd == null) {
					continue;
				}

				int queueSize = incomingCommands.size();
				Level logLevel = queueSize > 5 ? Level.INFO : Level.ALL;

				logger.logf(logLevel, "IncomingCommandHandler applies %s (%s in queue).", cmd, queueSize);

				cmd.applyAPI(api);
			}
		}
	}

	/**
	 * A connection of a commands to it's sender.
	 *
	 * The sender (e.g. a client) is required to execute the command on the api.
	 */
	private class CommandAbstractionConnection<A extends NetworkAbstraction<?, ?, ConcreteAPI>> {

		private final Command<A, ? super ConcreteAPI> command;
		private final A sender;

		public CommandAbstractionConnection(A pA, Command<A, ? super ConcreteAPI> pCommand) {
			sender = pA;
			command = pCommand;
		}

		private void applyAPI(ConcreteAPI api) {
			command.acceptAPI(sender, api);
		}

		@Override public String toString() {
			return command.getClass().getSimpleName() + " from " + sender;
		}
	}


}
