/*
 * Maps text to an `InfoClientOutputFormat` constant by upper-casing it and calling `valueOf`, so
 * any casing of a constant's name is accepted. Unknown names become `InvalidOptionException`
 * carrying `valueOf`'s message.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import org.meldevio.verifiercloud.client.applications.infoclient.formatting.InfoClientOutputFormat;
import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToInfoClientoutputFormatFunction implements StringFunction<InfoClientOutputFormat> {

    @Override
    public InfoClientOutputFormat fromString(String input) throws InvalidOptionException {
        try {
            // A null input throws `NullPointerException` at `toUpperCase`, before `valueOf` runs.
            return InfoClientOutputFormat.valueOf(input.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            throw new InvalidOptionException(e.getMessage());
        }
    }

    @Override
    public String toString(InfoClientOutputFormat input) {
        // The output parses back only if the enum's `toString` yields its constant name in some
        // casing.
        return input.toString();
    }

}
