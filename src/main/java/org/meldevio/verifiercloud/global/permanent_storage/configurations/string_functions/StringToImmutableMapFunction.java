/*
 * Converts between strings of the form "k1=v1;k2=v2" and immutable maps. Keys and values are
 * parsed by their own `StringFunction`s. The separators are fixed at ';' and '=' rather than
 * configurable. A `LinkedHashMap` keeps the entries in the order they appear in the input.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToImmutableMapFunction<K, V> implements StringFunction<ImmutableMap<K, V>> {

    /**
     * Both splitters trim pieces and drop empty ones, so " a = 1 ;; b=2 " yields pairs a→1 and
     * b→2.
     */
    private static final Splitter elementSplitter = Splitter.on(';').omitEmptyStrings().trimResults();
    private static final Splitter pairSplitter = Splitter.on('=').omitEmptyStrings().trimResults();

    private final StringFunction<K> keyFunction;
    private final StringFunction<V> valueFunction;

    public StringToImmutableMapFunction(
            StringFunction<K> keyFunction,
            StringFunction<V> valueFunction)
    {
        this.keyFunction = Preconditions.checkNotNull(keyFunction);
        this.valueFunction = Preconditions.checkNotNull(valueFunction);
    }

    @Override
    public ImmutableMap<K, V> fromString(String input) throws InvalidOptionException {
        Map<K,V> result = Maps.newLinkedHashMap();
        // A null input throws `NullPointerException` from the splitter, not
        // `InvalidOptionException`.
        Iterable<String> tokens = elementSplitter.split(input);
        for (String token : tokens) {
            List<String> keyValueTokens = pairSplitter.splitToList(token);
            // Each pair must split into exactly two non-empty parts. "a" gives one part and
            // "a=1=2" gives three, so both fail. "a=" and "=1" also fail, because the empty side
            // is dropped.
            if (keyValueTokens.size() != 2) {
                throw new InvalidOptionException(keyValueTokens + "is not a valid key value pair." );
            }
            K key = keyFunction.fromString(keyValueTokens.get(0));
            V value = valueFunction.fromString(keyValueTokens.get(1));
            // For a repeated key, the later value overwrites the earlier one. The key keeps its
            // first position, because `LinkedHashMap` order is unaffected by re-insertion.
            result.put(key, value);
        }
        return ImmutableMap.copyOf(result);
    }

    @Override
    public String toString(ImmutableMap<K, V> input) {
        List<String> partStrings = Lists.newArrayListWithCapacity(input.size());
        for (Map.Entry<K,V> part : input.entrySet()) {
            String keyString = keyFunction.toString(part.getKey());
            String valueString = valueFunction.toString(part.getValue());
            partStrings.add(keyString + "=" + valueString);
        }
        // Pairs are joined without spaces, giving "a=1;b=2".
        return Joiner.on(";").join(partStrings);
    }

}
