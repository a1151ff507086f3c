package org.meldevio.verifiercloud.global.util.system.cache;

/**
 * Interface for a class which creates/retrieves an instance of an object.
 * The instance might have to be recreated so that {@link #getInstance()} might
 * do some complex steps to retrieve an instance. {@link #getInstance()} also might
 * throw an {@link Exception} if this fails.
 *
 * @param <T> The type of the instance.
 * @param <E> A type for possible exceptions.
 */
public interface InstanceProvider<T, E extends Exception> {
  /**
   * Returns the instance. This method might recalculate the instance!
   *
   * @return A T instance.
   * @throws E If this operation fails.
   */
  T getInstance() throws E;
}
