/*
 * Converts strings to java.net.URI through URI.create and back through toString. A syntax error's
 * IllegalArgumentException becomes an InvalidOptionException with the same message.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import java.net.URI;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToUriFunction implements StringFunction<URI> {

  @Override
  public URI fromString(String input) throws InvalidOptionException {
    try {
      // Relative references such as "dir/file" are accepted, since URI.create checks syntax only.
      return URI.create(input);
    } catch (IllegalArgumentException e) {
      throw new InvalidOptionException(e.getMessage());
    }
  }

  @Override
  public String toString(URI input) {
    return input.toString();
  }
}
