/*
 * Parses "true" or "false" in any casing, so "TRUE" gives true. Any other text, such as "yes" or
 * "1", raises `InvalidOptionException`.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToBooleanFunction implements StringFunction<Boolean> {

    private static final String TRUE = "true";
    private static final String FALSE = "false";

    @Override
    public Boolean fromString(String input) throws InvalidOptionException {
        // Lower-casing happens before the switch, so a null input throws `NullPointerException`
        // instead of `InvalidOptionException`.
        switch(input.toLowerCase()) {
            case TRUE:
                return true;

            case FALSE:
                return false;

            default:
                throw new InvalidOptionException(input + " does not represent a boolean");
        }
    }

    @Override
    public String toString(Boolean input) {
        // `Boolean.toString` yields lowercase "true" or "false", which `fromString` parses back.
        return input.toString();
    }

}
