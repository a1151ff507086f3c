/*
 * Picks one line-based console when constructed and forwards every readLine and println call to
 * it. When System.console() returns null, as happens without an interactive terminal, it reads
 * UTF-8 lines from System.in through a buffered reader and prints to System.out. Otherwise it uses
 * the shell Console and its writer. The choice stays fixed for the object's lifetime.
 */
package org.meldevio.verifiercloud.client.interactive.console;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class ConsoleBridge implements UserConsole {

  private final UserConsole implementation;

  public ConsoleBridge() {
    // Checked only once, so the chosen console does not change even if the terminal situation
    // changes later.
    if (System.console() == null) {
      implementation = new SystemIoConsole();
    } else {
      implementation = new SystemShellConsole();
    }
  }

  @Override
  public String readLine(final String prompt) {
    return implementation.readLine(prompt);
  }

  @Override
  public void println(final String str) {
    implementation.println(str);
  }

  private static class SystemShellConsole implements UserConsole {

    private Console console;
    private PrintWriter writer;

    public SystemShellConsole() {
      console = System.console();
      writer = System.console().writer();
    }

    @Override
    public String readLine(final String prompt) {
      return console.readLine(prompt);
    }

    @Override
    public void println(final String str) {
      writer.println(str);
    }

  }

  private static class SystemIoConsole implements UserConsole {

    private InputStreamReader inStream;
    private BufferedReader inReader;

    public SystemIoConsole() {
      // Decodes input as UTF-8 whatever the platform default charset is.
      inStream = new InputStreamReader(System.in, Charsets.UTF_8);
      inReader = new BufferedReader(inStream);
    }

    @Override
    public String readLine(final String prompt) {
      System.out.print(prompt);
      try {
        // Returns null at end of input, for example once piped input is exhausted.
        return inReader.readLine();
      } catch (final IOException e) {
        // Wrapping the IOException in an unchecked exception lets this match the UserConsole
        // signature, which declares no checked exceptions.
        throw new RuntimeException("Reading from System.in failed!");
      }
    }

    @Override
    public void println(final String str) {
      System.out.println(str);
    }
  }
}
