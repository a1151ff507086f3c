package org.meldevio.common;

/**
 * Helpers for objects that offer a longer description beside their toString().
 */
public final class MoreStrings {

  private MoreStrings() {}

  /**
   * An object with a longer description than its toString().
   */
  public interface WithLongString {

    String toLongString();
  }

  /**
   * Returns an object whose toString() is the long string of the given object; it is computed only
   * when the message is actually formatted.
   */
  public static Object longStringOf(final WithLongString object) {
    return new Object() {
      @Override
      public String toString() {
        return object.toLongString();
      }
    };
  }
}
