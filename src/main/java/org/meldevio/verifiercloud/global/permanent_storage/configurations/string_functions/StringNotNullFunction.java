/*
 * Identity conversion for string options whose only check is non-null. Both directions return the
 * input unchanged, with no trimming. A null input throws `NullPointerException`, not
 * `InvalidOptionException`.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import com.google.common.base.Preconditions;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringNotNullFunction implements StringFunction<String> {

    @Override
    public String fromString(String input) throws InvalidOptionException {
        return Preconditions.checkNotNull(input);
    }

    @Override
    public String toString(String input) {
        return Preconditions.checkNotNull(input);
    }

}
