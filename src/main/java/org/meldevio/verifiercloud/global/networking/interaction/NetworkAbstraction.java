package org.meldevio.verifiercloud.global.networking.interaction;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.lang.Thread.UncaughtExceptionHandler;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.meldevio.verifiercloud.global.logging.Logger;

/**
 * An abstraction to the remote client a object is connected to.
 * This replaces their socket connection and provides abstract methods instead.
 *
 * This abstract class starts it own communication thread that manages the
 * socket connection. In addition, implementations of this class
 * can add listeners via the method {@code addConnectionListener} to receive updates from the client.
 */
public abstract class NetworkAbstraction<CmdIn extends Command<?, ?>, CmdOut extends Command<?, ?>, APIIn extends API> {

  private final ConnectionHandler<CmdIn, CmdOut>            connection;
  private final Thread                      connectionThread;

  private final AtomicBoolean                 isStarted           = new AtomicBoolean(false);

  public NetworkAbstraction(Socket socket, UncaughtExceptionHandler pExceptionHandler,
                            Logger pLogger, Class<CmdIn> pNetworkMsgInClass) {


    connection = new ConnectionHandler<CmdIn, CmdOut>(
        checkNotNull(socket),
        checkNotNull(pLogger),
        checkNotNull(pExceptionHandler),
        checkNotNull(pNetworkMsgInClass));

    //start a thread that handles the connection communication
    String threadName = "Communication-" + connection.getClass().getSimpleName() + "-" + connection.toString();
    connectionThread = new Thread(connection, threadName);
    connectionThread.setUncaughtExceptionHandler(pExceptionHandler);
  }

  protected void addConnectionListener(ConnectionListener<? super CmdIn> listener) {
    checkNotNull(listener);
      connection.addListener(listener);
  }

  // BLOCKING!
  public boolean isAlive() {
    return connection.isConnected();
  }

  public final void sendCommand(CmdOut message) {
    checkNotNull(message);
    checkState(isStarted.get());
    connection.writeMessage(message);
  }

  public void startCommunication() {
    if(isStarted.getAndSet(true)) {
      throw new IllegalStateException(getClass() + " is already started.");
    }

    //start communication with client
    connectionThread.start();
  }

  public void terminateCommunication() {
    // this will also terminate all pending tasks that are already added
    // to the executor object
    if(isStarted.get()) {
      connection.closeConnection();
    }

    boolean stopped = false;
    boolean interrupted = false;
    while(!stopped) {
      try {
        connectionThread.join();
        stopped = true;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if(interrupted) {
      Thread.currentThread().interrupt();
    }
  }
}
