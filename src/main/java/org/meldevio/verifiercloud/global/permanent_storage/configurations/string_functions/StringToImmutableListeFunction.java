/*
 * Converts between a delimiter-separated string and an immutable list. Each element is delegated
 * to the element `StringFunction`. Parsing keeps order and duplicates. Formatting joins the
 * element strings with the same delimiter, adding no spaces.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToImmutableListeFunction<T> implements StringFunction<ImmutableList<T>> {

    private final StringFunction<T> elementStringFunction;
    private final String delimiter;

    public StringToImmutableListeFunction(
            StringFunction<T> elementStringFunction,
            String delimiter)
    {
        this.elementStringFunction = Preconditions.checkNotNull(elementStringFunction);
        this.delimiter = Preconditions.checkNotNull(delimiter);
        // An empty delimiter is rejected here, so `Splitter.on` never receives an empty separator.
        Preconditions.checkArgument(!delimiter.isEmpty());
    }

    @Override
    public ImmutableList<T> fromString(String input) throws InvalidOptionException {
        Preconditions.checkNotNull(input);
        ImmutableList.Builder<T> values = ImmutableList.builder();
        // Tokens are trimmed, and empty ones are dropped. With delimiter "," the input " a, ,b ,a"
        // yields tokens "a", "b", "a", and an empty or blank input yields an empty list.
        Splitter splitter = Splitter.on(this.delimiter).trimResults().omitEmptyStrings();
        Iterable<String> tokens = splitter.split(input);
        for (String token : tokens) {
            // The first token the element function rejects raises `InvalidOptionException`, which
            // aborts the whole parse; no partial list is returned.
            values.add(elementStringFunction.fromString(token));
        }
        return values.build();
    }

    @Override
    public String toString(ImmutableList<T> input) {
        Preconditions.checkNotNull(input);
        List<String> partStrings = Lists.newArrayListWithCapacity(input.size());
        for (T part : input) {
            partStrings.add(this.elementStringFunction.toString(part));
        }
        // An element whose string form contains the delimiter would split into several tokens when
        // parsed again.
        return Joiner.on(this.delimiter).join(partStrings);
    }

}
