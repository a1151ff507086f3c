package org.meldevio.verifiercloud.global.application;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parsed command line, split into named options and positional values.
 */
public interface CommandLineArguments {

  /**
   * Get the named arguments, that have been passed with
   * the command line arguments.
   *
   * @return all named arguments
   */
  Map<String, String> getNamedArguments();

  /**
   * Get the positional arguments, that have been passed
   * with the command line arguments.
   *
   * @return all positional arguments in the same order as on the command line
   */
  List<String> getPositionalArguments();

  /**
   * Remove some named arguments (identified by their name).
   *
   * @param namesToRemvoe The names of the named arguments that should be removed
   * @return A new CommandLineArguments object, that does not contain the given named arguments
   */
  CommandLineArguments removeNamedArguments(Set<String> namesToRemvoe);

  /**
   * True only when there are neither named nor positional arguments.
   */
  boolean isEmpty();
}
