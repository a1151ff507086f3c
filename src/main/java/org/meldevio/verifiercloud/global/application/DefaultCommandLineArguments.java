/*
 * An immutable set of named and positional command line arguments. The constructor copies both
 * inputs into Guava immutable collections, so later changes to the caller's map or list have no
 * effect. Removal returns a new instance rather than changing this one. Equality is by content
 * against any CommandLineArguments.
 */
package org.meldevio.verifiercloud.global.application;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DefaultCommandLineArguments implements CommandLineArguments {

  private final ImmutableMap<String, String> namedArguments;

  private final ImmutableList<String> positionalArguments;

  public DefaultCommandLineArguments(Map<String, String> namedArguments, List<String> positionalArguments) {
    // The copyOf calls throw NullPointerException for null keys, values or list elements.
    this.namedArguments = ImmutableMap.copyOf(namedArguments);
    this.positionalArguments = ImmutableList.copyOf(positionalArguments);
  }

  @Override
  public Map<String, String> getNamedArguments() {
    return namedArguments;
  }

  @Override
  public List<String> getPositionalArguments() {
    return positionalArguments;
  }

  /**
   * Remove some named arguments (identified by their name).
   *
   * @param args The names of the named arguments that should be removed
   * @return A new CommandLineArguments object, that does not contain the given named arguments
   */
  @Override
  public CommandLineArguments removeNamedArguments(Set<String> args) {
    // filterKeys yields a view that the constructor copies; e.g. named {a=1, b=2} with args {a}
    // gives a new instance holding {b=2} and the same positional list.
    Map<String, String> filteredNamedArguments = Maps.filterKeys(namedArguments, Predicates.not(Predicates.in(args)));
    return new DefaultCommandLineArguments(filteredNamedArguments, positionalArguments);
  }

  @Override
  public boolean isEmpty() {
    // True only when both the named and the positional arguments are empty.
    return namedArguments.isEmpty() && positionalArguments.isEmpty();
  }

  @Override
  public int hashCode() {
    return Objects.hash(namedArguments, positionalArguments);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    // The check is against the interface, so another implementation with equal maps and lists
    // compares equal.
    if (!(obj instanceof CommandLineArguments)) {
      return false;
    }

    CommandLineArguments other = (CommandLineArguments)obj;

    return this.getNamedArguments().equals(other.getNamedArguments())
      && this.getPositionalArguments().equals(other.getPositionalArguments());
  }

  @Override
  public String toString() {
    return "[named arguments: " + namedArguments + ", positional arguments" + positionalArguments + "]";
  }
}
