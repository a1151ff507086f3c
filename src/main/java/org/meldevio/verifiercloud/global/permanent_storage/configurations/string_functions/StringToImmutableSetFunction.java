/*
 * Converts between a delimiter-separated string and an immutable set. Each element is delegated to
 * the element `StringFunction`. Tokens are trimmed and empty ones omitted, as in the list variant.
 * Formatting joins the element strings with the delimiter, in the set's iteration order.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToImmutableSetFunction<T> implements StringFunction<ImmutableSet<T>> {

    private final StringFunction<T> elementStringFunction;
    private final String delimiter;

    public StringToImmutableSetFunction(
            StringFunction<T> elementStringFunction,
            String delimiter)
    {
        this.elementStringFunction = Preconditions.checkNotNull(elementStringFunction);
        this.delimiter = Preconditions.checkNotNull(delimiter);
        // An empty delimiter is rejected here, so `Splitter.on` never receives an empty separator.
        Preconditions.checkArgument(!delimiter.isEmpty());
    }

    @Override
    public ImmutableSet<T> fromString(String input) throws InvalidOptionException {
        // Sets silently drop duplicated values.
        Preconditions.checkNotNull(input);
        // Duplicates are decided on the parsed values, not on the text. With an integer element
        // function, "1,01" yields one element. The set is filled through a `HashSet`, so the
        // result follows its iteration order rather than the input order.
        Set<T> values = Sets.newHashSet();
        Splitter splitter = Splitter.on(this.delimiter).trimResults().omitEmptyStrings();
        Iterable<String> tokens = splitter.split(input);
        for (String token : tokens) {
            // The first rejected token aborts the parse with `InvalidOptionException`.
            values.add(elementStringFunction.fromString(token));
        }
        return ImmutableSet.copyOf(values);
    }

    @Override
    public String toString(ImmutableSet<T> input) {
        Preconditions.checkNotNull(input);
        List<String> partStrings = Lists.newArrayListWithCapacity(input.size());
        for (T part : input) {
            partStrings.add(this.elementStringFunction.toString(part));
        }
        // Output order is the set's iteration order, so "b,a" may be written back as "a,b".
        return Joiner.on(this.delimiter).join(partStrings);
    }

}
