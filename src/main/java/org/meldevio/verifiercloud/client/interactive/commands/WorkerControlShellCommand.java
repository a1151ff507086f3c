/*
 * Implements "worker start|stop <hostname> ...", which adds a worker to the master or removes one.
 * process reads the subcommand, and start or stop then reads the remaining tokens by position.
 * start fills a WorkerStartInformation builder with optional user-login-check, path and
 * reverse-tunnel settings, in that order, before requesting the add; stop requests the removal.
 * Both block on the request and print a failure instead of throwing it.
 */
package org.meldevio.verifiercloud.client.interactive.commands;

import com.google.common.base.Preconditions;

import java.nio.file.Paths;
import java.util.Iterator;

import org.meldevio.verifiercloud.client.interactive.CommandParseException;
import org.meldevio.verifiercloud.client.interactive.console.UserConsole;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.global.util.StringBooleanConverter;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;

public class WorkerControlShellCommand extends AbstractShellCommand {
  
  private final UserConsole console;
  private final MasterConnection masterConnection;
  
  public WorkerControlShellCommand(final MasterConnection masterConnection, final UserConsole userConsole) {
    this.masterConnection = masterConnection;
    this.console = Preconditions.checkNotNull(userConsole);
  }

  @Override
  public String getCommandName() {
    return "worker";
  }

  @Override
  public void process(final String rawCommand, final Iterator<String> remainingTokens) throws CommandParseException {
    
    // The first token is the subcommand, so an empty argument list is a parse error.
    if (!remainingTokens.hasNext()) {
      throw new CommandParseException("Missing host name.");
    }
    final String subCommand = remainingTokens.next();    
    // A subcommand given without a hostname ends the command silently, with no output and no
    // request.
    if (!remainingTokens.hasNext()) {
      return;
    }
    if (subCommand.equals("start")) {
      start(remainingTokens);
    } else if (subCommand.equals("stop")) {
      stop(remainingTokens);
    } else {
      // An unknown subcommand that has a hostname prints the help text instead of throwing.
      console.println(getHelpText());
    }
  }

  private void stop(final Iterator<String> tokens) {
    // The check in process guarantees at least one token, the hostname, is present here.
    String hostname = tokens.next();
    try {
      masterConnection.removeWorker(hostname).checkedGet();          
      console.println("Removed " + hostname + " from list of workers.");
    } catch(RequestFailureException e) {
      console.println(e.getMessage());
    }
  }

  private void start(final Iterator<String> tokens) {
    // The hostname is guaranteed by the check in process.
    String hostname = tokens.next();
    WorkerStartInformation.WorkerStartInformationBuilder builder =
        WorkerStartInformation.WorkerStartInformationBuilder.forHost(hostname);
     
    // The optional arguments are positional, so a later one can be given only after all the
    // earlier ones; for example, "worker start h true - false" sets the login check to true,
    // leaves the path unset and turns the reverse tunnel off.
    if (tokens.hasNext()) {
      String usercheck = tokens.next();
      try {
        // Text that cannot be converted to a boolean prints the help text and returns before the
        // master is contacted.
        builder.setUserLoginCheck(StringBooleanConverter.stringToBoolean(usercheck));
      } catch (InvalidOptionException e) {
        console.println(this.getHelpText());
        return;
      }
      
      if (tokens.hasNext()) {
        String path = tokens.next();
        // "-" acts as a placeholder, so a reverse-tunnel flag can be given without setting a path.
        if (!path.equals("-")) {
          // The result is discarded; the call only makes a string that is not a valid path on this
          // platform throw InvalidPathException, which propagates out of process.
          Paths.get(path);
          builder.setPath(path);
        }

        if (tokens.hasNext()) {
          String reverseTunnel = tokens.next();
          try {
            builder.setUseReverseTunnel(StringBooleanConverter.stringToBoolean(reverseTunnel));
          } catch (InvalidOptionException e) {
            console.println(getHelpText());
            return;
          }
        }
      }        
    }
    try {
      // Blocks until the master confirms, so the message is printed only after the worker has been
      // accepted.
      masterConnection.addWorker(builder.build()).checkedGet();
      console.println("Adding " + hostname + " to list of workers.");      
    } catch (RequestFailureException e) {
      console.println(e.getMessage());
    }
  }

  @Override
  public String getHelpText() {
    // Produces the usage line shown by help, listing both subcommands and the nesting of the
    // optional start arguments.
    return new StringBuilder().append(getCommandName()).append("\t")
        .append("(start <hostname> [<usercheck> [- | <path> [<reverse-tunnel]]] | stop <hostname>)").toString();
  }
}
