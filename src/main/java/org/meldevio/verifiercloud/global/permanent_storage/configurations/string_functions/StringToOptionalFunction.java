/*
 * Wraps another StringFunction so that designated "absent" strings become Optional.absent(). Every
 * other string is delegated and wrapped with Optional.of. Both constructors include "" and "-"
 * among the absent strings, so writing "-" for an absent value always parses back to absent.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations.string_functions;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import org.meldevio.verifiercloud.global.permanent_storage.configurations.StringFunction;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

public class StringToOptionalFunction<T> implements StringFunction<Optional<T>> {

  private final StringFunction<T> stringFunction;
  private final static ImmutableSet<String> DEFAULT_ABSENT = ImmutableSet.of("", "-");
  private final ImmutableSet<String> absent;

  public StringToOptionalFunction(StringFunction<T> stringFunction) {
    this.stringFunction = checkNotNull(stringFunction);
    this.absent = DEFAULT_ABSENT;
  }

  /**
   * Extra absent strings are merged with the defaults through a HashSet, so duplicates collapse
   * before the set is frozen.
   */
  public StringToOptionalFunction(StringFunction<T> stringFunction, String... additionalAbsentValues) {
    this.stringFunction = checkNotNull(stringFunction);
    Set<String> absent = Sets.newHashSet(additionalAbsentValues);
    absent.addAll(DEFAULT_ABSENT);
    this.absent = ImmutableSet.copyOf(absent);
  }

  @Override
  public Optional<T> fromString(String input) throws InvalidOptionException {
    checkNotNull(input);
    // This check comes before delegation, so the wrapped function never receives "" or "-" or any
    // extra absent string.
    if (absent.contains(input)) {
      return Optional.absent();
    }
    T value = stringFunction.fromString(input);
    return Optional.of(value);
  }

  @Override
  public String toString(Optional<T> input) {
    if (input.isPresent()) {
      return stringFunction.toString(input.get());
    } else {
      return "-";
    }
  }
}
