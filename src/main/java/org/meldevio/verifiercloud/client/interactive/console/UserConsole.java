package org.meldevio.verifiercloud.client.interactive.console;

/**
 * Line-based console for user interaction. <code>ConsoleBridge</code> implements it on top of
 * System.console if available, otherwise on top of System.in and System.out.
 *
 */
public interface UserConsole {
  /**
   * Shows the prompt, then returns the next line, or null at end of input.
   */
  String readLine(String prompt);

  void println(String str);
}
