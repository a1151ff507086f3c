package org.meldevio.verifiercloud.global.permanent_storage.configurations;

import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;

/**
 * Interface that describes a function that enables the conversion of data
 * from a string.
 * 
 * @param <T> Type of data to convert from a string.
 */
public interface StringFunction<T> {

    /**
     * Converts the given string to an instance of type <T>.
     * 
     * @param input String representation of an instance of type <T>.
     * @return Instance of type <T> that is represented by the given string.
     * @throws InvalidOptionException Given string does not represent an instance
     *                                of type <T>.
     */
    public T fromString(String input) throws InvalidOptionException;
    
    /**
     * Returns the string representation of a given object.
     * 
     * @param input Object to return string representation for.
     * @return String representation of a given object.
     */
    public String toString(T input);
    
}
