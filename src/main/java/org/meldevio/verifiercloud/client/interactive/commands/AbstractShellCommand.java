/*
 * Base for shell commands that supplies defaults: a command matches only when the whole token
 * equals its name, help shows just the name, and no arguments are described.
 */
package org.meldevio.verifiercloud.client.interactive.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

public abstract class AbstractShellCommand implements ShellCommand {

  @Override
  public boolean isApplicable(String command) {
    Preconditions.checkNotNull(command);
    return command.equals(getCommandName());
  }

  @Override
  public String getHelpText() {
    return getCommandName();
  }

  @Override
  public ImmutableMap<String, String> argumentDescription() {
    return new ImmutableMap.Builder<String, String>().build();
  }
}
