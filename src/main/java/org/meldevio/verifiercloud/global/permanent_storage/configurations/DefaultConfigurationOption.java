/*
 * Registers one configuration value with a Guice-style binder, keyed by a plain `Class` and a
 * `@Named` annotation string. Every shorter constructor chains into the eight-argument one. A
 * missing constraint becomes an always-true predicate, and a missing annotation falls back to the
 * option's name. A missing class is taken from the default value's runtime class. `bind` reads the
 * annotation and current value from the base class and passes both into the binder chain.
 */
package org.meldevio.verifiercloud.global.permanent_storage.configurations;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.inject.name.Names;

public class DefaultConfigurationOption<T> extends AbstractConfigurationOption<T> {

    /**
     * Key type of the binding, checked non-null in the full constructor; options sharing this
     * class are told apart only by their annotation string.
     */
    private final Class<T> clazz;

    public DefaultConfigurationOption(
            String name,
            String description,
            String possibleOptions,
            T defaultValue,
            StringFunction<T> parsingFunction,
            Predicate<T> constraint,
            String annotation,
            Class<T> clazz)
    {
        super(name, description, possibleOptions, defaultValue, parsingFunction, constraint, annotation);
        this.clazz = Preconditions.checkNotNull(clazz);
    }

    public DefaultConfigurationOption(
            String name,
            String description,
            String possibleOptions,
            T defaultValue,
            StringFunction<T> parsingFunction,
            String annotation,
            Class<T> clazz)
    {
        // `Predicates.alwaysTrue()` accepts every value, so an option built without a constraint
        // never fails validation.
        this(name, description, possibleOptions, defaultValue, parsingFunction, Predicates.alwaysTrue(), annotation, clazz);
    }

    public DefaultConfigurationOption(
            String name,
            String description,
            String possibleOptions,
            T defaultValue,
            StringFunction<T> parsingFunction,
            Class<T> clazz)
    {
        // The annotation defaults to the option name, so an option called "port" is bound as
        // `@Named("port")`.
        this(name, description, possibleOptions, defaultValue, parsingFunction, name, clazz);
    }

    public DefaultConfigurationOption(
            String name,
            String description,
            String possibleOptions,
            T defaultValue,
            StringFunction<T> parsingFunction,
            String annotation)
    {
        // The class is taken from `defaultValue.getClass()`, so a null default throws
        // `NullPointerException` here. The runtime class is used, not a declared supertype: a
        // default of `Integer` 5 binds `Integer.class`. The cast is unchecked.
        this(name, description, possibleOptions, defaultValue, parsingFunction, annotation, (Class<T>) defaultValue.getClass());
    }

    public DefaultConfigurationOption(
            String name,
            String description,
            String possibleOptions,
            T defaultValue,
            StringFunction<T> parsingFunction,
            Predicate<T> constraint,
            String annotation)
    {
        this(name, description, possibleOptions, defaultValue, parsingFunction, constraint, annotation, (Class<T>) defaultValue.getClass());
    }

    public DefaultConfigurationOption(
            String name,
            String description,
            String possibleOptions,
            T defaultValue,
            StringFunction<T> parsingFunktion)
    {
        this(name, description, possibleOptions, defaultValue, parsingFunktion, name);
    }

    public DefaultConfigurationOption(
            String name,
            String description,
            String possibleOptions,
            T defaultValue,
            StringFunction<T> parsingFunktion,
            Predicate<T> constraint)
    {
        this(name, description, possibleOptions, defaultValue, parsingFunktion, constraint, name);
    }

    @Override
    public void bind(Configuration configuration) {
        String annotation = this.getAnnotation();
        // The value is read when `bind` runs, so `bind` must be called after the option's value
        // has been set.
        T value = this.getValue();
        configuration.bind(clazz).annotatedWith(Names.named(annotation)).toInstance(value);
    }

}
