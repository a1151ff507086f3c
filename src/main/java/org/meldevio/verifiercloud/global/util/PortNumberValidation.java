/*
 * Turns option text into a port number, accepting only decimal integers from 1 to 65535.
 */
package org.meldevio.verifiercloud.global.util;

import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class PortNumberValidation {

  public static int getPortNumberFromString(String pNumberAsString) throws InvalidOptionException {
    try {
      // Null, non-numeric text, surrounding spaces and values beyond int range throw
      // NumberFormatException, which becomes the same InvalidOptionException as a range error.
      // Example: 8080 returns 8080, while 0 and 70000 are rejected.
      int portNumber = Integer.parseInt(pNumberAsString);

      if (portNumber < 1 || portNumber > 65535) {
        throw new InvalidOptionException("Invalid port number: " + pNumberAsString);
      }

      return portNumber;
    } catch (NumberFormatException e) {
      throw new InvalidOptionException("Invalid port number: " + pNumberAsString);
    }
  }
}
