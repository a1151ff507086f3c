package org.meldevio.verifiercloud.global.util.system.cache;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

/**
 * A class to cache one value of type T for specified time.
 * This class uses a {@link InstanceProvider} to recalculate the value if the cached value is invalid.<br>
 * The methods of this class are synchronized!
 *
 * @param <T> The type of the cached value.
 * @param <E> The type of exception the provider may throw.
 */
public class OneValueCache<T, E extends Exception> {
  private final long cacheValidityMillis;
  private final InstanceProvider<T, E> provider;

  /**
   * Starts at 0, so the first get always calls the provider.
   */
  private volatile long cacheTimeInvalidMillis = 0;

  /**
   * May be null if invalid.
   */
  @Nullable
  private volatile T cachedValue = null;

  public OneValueCache(TimeInterval pCacheValidity, InstanceProvider<T, E> pProvider) {
    cacheValidityMillis = pCacheValidity.toMilliseconds();
    provider = Preconditions.checkNotNull(pProvider);
  }

  public void invalidate() {
    synchronized (this) {
      // Clearing the value is enough, because get treats null as invalid whatever the expiry time.
      cachedValue = null;
    }
  }

  public T get() throws E {
    synchronized (this) {
      long currentTimeMillis = System.currentTimeMillis();

      // Refreshes when empty or expired. With 5 s validity, a value fetched at 1000 ms is reused
      // through 6000 ms. A null from the provider is fetched again on every call. If the provider
      // throws, the old value and expiry are kept.
      if (cachedValue == null || cacheTimeInvalidMillis < currentTimeMillis) {
        cachedValue = provider.getInstance();
        cacheTimeInvalidMillis = currentTimeMillis + cacheValidityMillis;

        // Runs while the lock is held, even when the new value equals the old one.
        valueChanged(cachedValue);
      }

      return cachedValue;
    }
  }

  /**
   * This method is called whenever a new value is returned by the InstanceProvider.
   *
   * @param pValue The new value.
   */
  protected void valueChanged(T pValue) {
    // noop
  }
}
