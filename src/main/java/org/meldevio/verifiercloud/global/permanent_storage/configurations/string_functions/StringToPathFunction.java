/*
 * Converts strings to Path through Paths.get and back through Path.toString. A syntax rejection
 * becomes an InvalidOptionException with the same message.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToPathFunction implements StringFunction<Path> {

  @Override
  public Path fromString(String input) throws InvalidOptionException {
    try {
      // Paths.get checks syntax only: relative strings stay relative, and nothing is resolved or
      // checked for existence.
      return Paths.get(input);
    } catch (InvalidPathException e) {
      throw new InvalidOptionException(e.getMessage());
    }
  }

  @Override
  public String toString(Path input) {
    return input.toString();
  }
}
