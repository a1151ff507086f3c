/*
 * Assembles a single ssh command line as a string. sshTo validates the host and remote command,
 * and the optional setUpReverseTunnel adds a reverse port forward with a keep-alive. build then
 * writes the options, the host and the escaped, double-quoted remote command. Example: sshTo("h",
 * "run").setUpReverseTunnel(5000, 8080, 60 s) gives ssh -oBatchMode=yes -oExitOnForwardFailure=yes
 * -f -R 5000:localhost:8080 h followed by the quoted, escaped form of "run ;  sleep 60".
 */
package org.meldevio.verifiercloud.global.util.system;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.meldevio.verifiercloud.global.processes.ProcessExecutor;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class SSHCommandBuilder {
  private final String host;

  /**
   * Nothing shown changes this, so batch mode is always emitted.
   */
  private boolean batchMode = true;

  private Optional<Integer> remotePort = Optional.absent();
  private Optional<Integer> localTargetPort = Optional.absent();
  private final String remoteCommand;

  private Optional<TimeInterval> keepAliveTime = Optional.absent();

  private SSHCommandBuilder(String pHost, String pRemoteCommand) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(pHost));
    host = pHost;

    Preconditions.checkArgument(!Strings.isNullOrEmpty(pRemoteCommand));
    remoteCommand = pRemoteCommand;
  }

  public static SSHCommandBuilder sshTo(String pHost, String pRemoteCommand) {
    return new SSHCommandBuilder(pHost, pRemoteCommand);
  }

  public SSHCommandBuilder setUpReverseTunnel(int pRemotePort, int pLocalTargetPort, TimeInterval pKeepAliveTime) {
    // Remote port must lie in 1024..49150; the local target port below may go down to 1.
    Preconditions.checkArgument(pRemotePort >= 1024 && pRemotePort < 49151);
    remotePort = Optional.of(pRemotePort);

    Preconditions.checkArgument(pLocalTargetPort >= 1 && pLocalTargetPort < 49151);
    localTargetPort = Optional.of(pLocalTargetPort);

    // Guava's Optional.of throws NullPointerException on a null keep-alive time.
    keepAliveTime = Optional.of(pKeepAliveTime);

    return this;
  }

  public String build() {
    StringBuilder sshCommand = new StringBuilder("ssh ");

    if (batchMode) {
      sshCommand.append("-oBatchMode=yes ");
    }

    // All three tunnel fields are set together, so a present remote port implies the other two are
    // present.
    if (remotePort.isPresent()) {
      // Makes ssh exit if the forward cannot be set up, and -f sends ssh to the background after
      // authentication.
      sshCommand.append("-oExitOnForwardFailure=yes ");
      sshCommand.append("-f ");
      sshCommand.append("-R ").append(remotePort.get()).append(":localhost:")
          .append(localTargetPort.get()).append(' ');
    }

    sshCommand.append(host).append(' ');

    sshCommand.append('"'); // the remote command must be quoted for all situations!
    String escapedRemoteCommand;

    if (remotePort.isPresent()) {
      // If the command already ends in ; or &, no separator is added; "run &" becomes "run & sleep
      // 60".
      String commandDelimiter = containsCommandDelimiter(remoteCommand) ? "" : " ; ";

      // The appended sleep keeps the remote session, and with it the tunnel, open for the
      // keep-alive seconds.
      escapedRemoteCommand =
          ProcessExecutor.escapeCommand(remoteCommand + commandDelimiter + " sleep " +
              keepAliveTime.get().toSeconds());
    } else {
      escapedRemoteCommand = ProcessExecutor.escapeCommand(remoteCommand);
    }
    sshCommand.append(escapedRemoteCommand);
    sshCommand.append('"'); // the remote command must be quoted for all situations!

    return sshCommand.toString();
  }

  private boolean containsCommandDelimiter(String bashCommand) {
    String trimmedCommand = bashCommand.trim();

    // A whitespace-only command passes the constructor check and counts as delimited here, giving
    // a command that is only the sleep.
    if (trimmedCommand.isEmpty()) {
      return true;
    }

    // Only the last non-whitespace character is checked, so "a; b" still gets " ; " appended.
    switch (trimmedCommand.charAt(trimmedCommand.length() - 1)) {
      case ';':
      case '&':
        return true;
    }

    return false;
  }
}
