/*
 * Parses a decimal `int` with `Integer.parseInt`, wrapping `NumberFormatException` in
 * `InvalidOptionException` with the input and cause message.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToIntegerFunction implements StringFunction<Integer> {

    @Override
    public Integer fromString(String input) throws InvalidOptionException {
        try {
            // The input is not trimmed, so " 5" fails while "+5" and "-5" pass. "2147483648"
            // overflows and is rejected. A null input raises `NumberFormatException` and is
            // wrapped too.
            return Integer.parseInt(input);
        }
        catch (NumberFormatException e) {
            throw new InvalidOptionException("Invalid number format: " + input + ";" + e.getMessage());
        }
    }

    @Override
    public String toString(Integer input) {
        return input.toString();
    }

}
