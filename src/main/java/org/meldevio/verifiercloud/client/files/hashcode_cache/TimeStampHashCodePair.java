/*
 * Immutable pairing of a file timestamp with a file hash, both required non-null, where two pairs
 * are equal exactly when both the timestamp and the hash match.
 */
package org.meldevio.verifiercloud.client.files.hashcode_cache;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.hash.HashCode;

import java.nio.file.attribute.FileTime;
import java.util.Objects;

public class TimeStampHashCodePair {
  private final FileTime timestamp;
  private final HashCode hashCode;

  public TimeStampHashCodePair(FileTime pTimestamp, HashCode pHashCode) {
    this.hashCode = checkNotNull(pHashCode);
    this.timestamp = checkNotNull(pTimestamp);
  }

  public FileTime getTimestamp() {
    return timestamp;
  }

  public HashCode getHashCode() {
    return hashCode;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal pairs always have equal hash codes.
    return Objects.hash(hashCode, timestamp);
  }

  @Override
  public boolean equals(Object pObj) {
    if (this == pObj) {
      return true;
    }

    if (!(pObj instanceof TimeStampHashCodePair)) {
      return false;
    }

    TimeStampHashCodePair other = (TimeStampHashCodePair) pObj;

    return getHashCode().equals(other.getHashCode())
        && getTimestamp().equals(other.getTimestamp());
  }
}
