/*
 * Binds a configuration value like `DefaultConfigurationOption`, but keys the binding by a Guice
 * `TypeLiteral` instead of a `Class`. This keeps type arguments such as `ImmutableList<String>`,
 * which a raw `Class` cannot express. The constraint may be a predicate over any supertype of `T`.
 * Shorter constructors default the annotation to the option name and the constraint to
 * always-true.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

public class GenericTypeConfigurationOption<T> extends AbstractConfigurationOption<T> {

    /**
     * Full generic type used as the binding key. A `Class` cannot be derived here from the default
     * value, so it must be passed in and must not be null.
     */
    private final TypeLiteral<T> typeLiteral;

    public GenericTypeConfigurationOption(
            String name,
            String description,
            String possibleOptions,
            T defaultValue,
            StringFunction<T> parsingFunktion,
            Predicate<? super T> constraint,
            String annotation,
            TypeLiteral<T> typeLiteral)
    {
        super(name, description, possibleOptions, defaultValue, parsingFunktion, constraint, annotation);
        this.typeLiteral = Preconditions.checkNotNull(typeLiteral);
    }

    public GenericTypeConfigurationOption(
            String name,
            String description,
            String possibleOptions,
            T defaultValue,
            StringFunction<T> parsingFunktion,
            Predicate<? super T> constraint,
            TypeLiteral<T> typeLiteral)
    {
        this(name, description, possibleOptions, defaultValue, parsingFunktion, constraint, name, typeLiteral);
    }

    public GenericTypeConfigurationOption(
            String name,
            String description,
            String possibleOptions,
            T defaultValue,
            StringFunction<T> parsingFunktion,
            TypeLiteral<T> typeLiteral)
    {
        this(name, description, possibleOptions, defaultValue, parsingFunktion, Predicates.alwaysTrue(), name, typeLiteral);
    }

    @Override
    public void bind(Configuration configuration) {
        Named anntotation = Names.named(this.getAnnotation());
        T value = this.getValue();
        // The binding key combines the type literal and the `@Named` annotation, so two options
        // with equal generic types need different annotation strings.
        configuration.bind(typeLiteral).annotatedWith(anntotation).toInstance(value);
    }

}
