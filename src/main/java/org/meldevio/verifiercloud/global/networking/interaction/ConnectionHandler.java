package org.meldevio.verifiercloud.global.networking.interaction;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.logging.Level.ALL;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.meldevio.verifiercloud.global.logging.Logger;

/**
 * Read and write objects from a socket and
 * handle the closing of the connection related to this socket.
 *
 * The class provides an asynchronous method for sending an object over a connection and
 * waits for a continuous incoming stream of objects.
 *
 * The sent objects MUST be serializable.
 */
public final class ConnectionHandler<CmdIn extends Command<?, ?>, CmdOut extends Command<?, ?>> implements Runnable {

  /**
   * Classes that may stand anywhere in a received message: the project's own, the basic types and
   * collections of java.lang and java.util, and Guava's. Any other class is rejected before an
   * object of it is created.
   */
  private static final ObjectInputFilter MESSAGE_CONTENT_FILTER = ObjectInputFilter.Config.createFilter(
      "org.meldevio.verifiercloud.**;java.lang.*;java.util.*;com.google.common.**;!*");

  private final Socket        connection;
  private final String        connectionIdentifier;

  private final ObjectOutputStream connectionWriter;
  private final ExecutorService messageWriterThread;

  private final UncaughtExceptionHandler exceptionHandler;
  private final Logger logger;

  // Synchronized manually
  private final List<ConnectionListener<? super CmdIn>> listeners = Lists.newArrayList();
  private final Class<CmdIn> networkMessageClass;

  // sychronized via 'this'
  private volatile boolean    connectionShutDown = false;

  public ConnectionHandler(Socket pSocket, Logger pLogger, UncaughtExceptionHandler pExceptionHandler,
      Class<CmdIn> pNetworkMessageClass) {
    connection = checkNotNull(pSocket);

    String connectionIP = pSocket.getInetAddress().toString();
    connectionIdentifier = connectionIP + ":" + pSocket.getPort();

    logger = checkNotNull(pLogger);
    exceptionHandler = checkNotNull(pExceptionHandler);

    ObjectOutputStream out = null;
    try {
      out = new ObjectOutputStream(connection.getOutputStream());
    } catch (IOException e) {
      logger.logf(SEVERE, e, "Cannot initialize ObjectOutputStream on %s.", connectionIdentifier);
      // the writer executor does not exist yet, so only the socket is closed here
      closeConnectionNoWaiting();
    }
    connectionWriter = out;

    networkMessageClass = checkNotNull(pNetworkMessageClass);

    // initialize executor service for writing to socket
    ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
    tfb.setNameFormat(toString() + "-writer-%d");
    tfb.setUncaughtExceptionHandler(exceptionHandler);
    messageWriterThread = Executors.newSingleThreadExecutor(tfb.build());
  }

  public synchronized void addListener(ConnectionListener<? super CmdIn> listener) {
    listeners.add(listener);
  }

	/**
	 * Close the connection (and shutdown the thread used for writing data)
	 *
	 * This method will block until the writer thread has terminated, but at most one minute.
	 */
	public void closeConnection() {

		closeConnectionNoWaiting();

		messageWriterThread.shutdownNow();
		try {
			messageWriterThread.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			logger.logf(WARNING, e, "Interrupted while waiting for message writer thread.");
		}
	}

  /**
   * Close the connection to this host and close the stream.
   *
   * Do not wait until the sender finishes sending new objects.
   * This is NOT a reader-only methods
   */
	private void closeConnectionNoWaiting() {
		boolean closedHere = false;
		synchronized (this) {

      // ensure that this handler is still connected
			if(isConnected()) {
				connectionShutDown = true;
				closedHere = true;

				try {
					connection.close();
					logger.logf(FINEST, "Connection to %s closed.", connectionIdentifier);
				} catch (IOException e) {
					// do we stop here as well?
					logger.logf(FINE, "IOException when trying to close connection to %s: %s", connectionIdentifier, e.getMessage());
				}
			}
		}
		if(closedHere) {
  		// run listeners
  		Thread listenersCaller = new Thread(new Runnable() {

  			@Override public void run() {
  				for (ConnectionListener<? super CmdIn> listener : listeners) {
  					listener.connectionClosed();
  				}
  			}
  		}, toString() + "-listeners-caller");
  		listenersCaller.setUncaughtExceptionHandler(exceptionHandler);
  		listenersCaller.start();
		}
	}

  public synchronized boolean isConnected() {
    return !connectionShutDown && connection.isConnected();
  }

	/**
	 * Write a message ({@code object} needs to be serializable) to the given remote host.
	 *
	 * The message is handed to a single writer thread and sent asynchronously.
	 *
	 * @param message The object to send to the other side
	 */
	public synchronized void writeMessage(CmdOut message) {
		if (connection.isOutputShutdown() || !isConnected() || messageWriterThread.isShutdown()) {
			logger.logf(WARNING, "Cannot write message to %s.", connectionIdentifier);
		} else {
			messageWriterThread.execute(new MessageWriter(message));
		}
	}

	/**
	 * A runnable that writes a message to the other side of the connection.
	 *
	 * NOTE: Only one instance of this class should be executed in parallel
	 */
	private class MessageWriter implements Runnable {

		private CmdOut message;

		MessageWriter(CmdOut pMessage) {
			message = pMessage;
		}

		@Override
		public void run() {
			if (connection.isOutputShutdown() || !isConnected()) {
				logger.logf(WARNING, "Cannot write message to %s.", connectionIdentifier);
			} else {

				try {
					logger.logf(ALL, "Writing message to %s (%s)", connectionIdentifier, message.getClass());
					connectionWriter.writeObject(message);
					connectionWriter.reset();

				} catch (InvalidClassException | NotSerializableException e) {
					logger.logf(SEVERE, "Cannot serialize object %s.", message.getClass().getCanonicalName());
					closeConnectionNoWaiting();

				} catch (IOException e) {
					logger.logf(WARNING, "Cannot send message (IOError: %s) to %s.", e.getMessage(), connectionIdentifier);
					closeConnectionNoWaiting();
				}
			}
		}
	}

  /**
   * Start to read objects from the socket.
   *
   * This method MUST only be called once.
   */
  @Override
  public void run() {
    readObjects();
    closeConnection();
  }

  /**
   * Reader.
   *
   * After readObjects is invoked, this class notifies the listener about incoming objects.
   * NOTE: This method is blocking
   */
  private void readObjects() {
    ObjectInputStream ois    = null;

    // set before each message; the first class resolved for a message must be a message class
    final AtomicBoolean expectingMessageClass = new AtomicBoolean(true);

    try {
      ois = new ObjectInputStream(connection.getInputStream()) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          return checkMessageClass(desc.getName(), super.resolveClass(desc));
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
          Class<?> resolved = super.resolveProxyClass(interfaces);
          return checkMessageClass(resolved.getName(), resolved);
        }

        private Class<?> checkMessageClass(String name, Class<?> resolved) throws InvalidClassException {
          if (expectingMessageClass.getAndSet(false) && !networkMessageClass.isAssignableFrom(resolved)) {
            throw new InvalidClassException(name, "not a " + networkMessageClass.getName());
          }
          return resolved;
        }
      };
      ois.setObjectInputFilter(MESSAGE_CONTENT_FILTER);
    } catch (IOException e) {
      logger.logf(INFO, "Cannot initialize SocketReader to %s: %s", connectionIdentifier, e.getMessage());
      return;
    }

    try {
      Object receivedObject;
      while ((receivedObject = ois.readObject()) != null) {
        expectingMessageClass.set(true);
        logger.logf(ALL, "Message from %s (%s)", connectionIdentifier, receivedObject);

        if (networkMessageClass.isInstance(receivedObject)) {
          // correct type
          CmdIn message = (CmdIn) receivedObject;

          for (ConnectionListener<? super CmdIn> listener : listeners) {
            listener.messageReceived(message);
          }

        } else {
          logger.logf(WARNING, "Received message of illegal type %s from %s", receivedObject.getClass().getName(),
              connectionIdentifier);
        }
      }

      // Should never be reached.
    } catch (InvalidClassException e) {
      logger.logf(WARNING, "Received message of illegal type from %s: %s", connectionIdentifier, e.getMessage());
    } catch (IOException e) {
      if (!connectionShutDown) {
        logger.logf(FINEST, "Connection to %s lost.", connectionIdentifier);
      }
    } catch (ClassNotFoundException e) {
      logger.logf(WARNING, "Recevied object of unknown type %s from %s." + " This is pobably due to incomptabile versions.",
          e.getMessage(), connectionIdentifier);
    }
  }

  @Override public String toString() {
    return String.format("%s[%s:%s]", getClass().getSimpleName(), connection.getRemoteSocketAddress(), connection.getPort());
  }

}
