package org.meldevio.verifiercloud.global.networking.interaction;

/**
 * This class will apply received {@link Command} objects to an API object,
 * which has methods which fulfill the implementation of the {@code Command}.
 */
public interface IncomingCommandHandler<ConcreteAPI extends API> {

  /**
   * Start to execute incoming commands; this method MUST be called only once.
   * Otherwise a {@code IllegalStateException} will be thrown.
   */
  void start();

  /**
   * Add a new command to the list of commands that should be applied to the api object.
   *
   * @param cmd a command
   * @return {@code true} iff the method was active and now added the command to the list of commands
   */
  <A extends NetworkAbstraction<?, ?, ConcreteAPI>> boolean addCommand(A sender, Command<A, ? super ConcreteAPI> cmd);

  // TODO: Is this method really useful?
  /**
   * Stop to execute incoming commands. This method must be called only once, otherwise an exception is thrown.
   */
  void stop();
}
