/*
 * Parses a `java.util.logging` `Level` by upper-casing the input before `Level.parse`.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import java.util.logging.Level;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToLevelFunction implements StringFunction<Level> {

    @Override
    public Level fromString(String input) throws InvalidOptionException {
        try {
            // `Level.parse` also accepts numbers, so "800" yields `INFO`. Unknown names are
            // wrapped as `InvalidOptionException`, while a null input throws
            // `NullPointerException` at `toUpperCase`.
            return Level.parse(input.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            throw new InvalidOptionException(e.getMessage());
        }
    }

    @Override
    public String toString(Level input) {
        return input.toString();
    }

}
