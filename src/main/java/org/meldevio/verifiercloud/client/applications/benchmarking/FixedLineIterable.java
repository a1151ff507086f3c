/*
 * Exposes a fixed number of lines from a shared BufferedReader as a single-use Iterable. The first
 * iterator() call succeeds and any later one fails with IllegalStateException. The line counter
 * lives in the outer object, so it caps the total number of reads. next reads one line per call,
 * and it can return null if the reader ends before the count is reached.
 */
package org.meldevio.verifiercloud.client.applications.benchmarking;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FixedLineIterable implements Iterable<String> {

  private final BufferedReader inputStream;
  private final int numberOfLines;
  private int lineCounter = 0;

  private final AtomicBoolean iteratorCalled = new AtomicBoolean(false);

  public FixedLineIterable(BufferedReader inputStream, int numberOfLines) {
    this.inputStream = Preconditions.checkNotNull(inputStream);
    // No range check is made; a count of zero or less gives an iterator with no elements.
    this.numberOfLines = Preconditions.checkNotNull(numberOfLines);
  }

  @Override
  public Iterator<String> iterator() {
    // getAndSet flips the flag atomically, so even with concurrent calls only one caller gets an
    // iterator.
    Preconditions.checkState(
        !this.iteratorCalled.getAndSet(true),
        "Multiple calls are not supported."
    );
    return new Iterator<String>() {

      @Override
      public boolean hasNext() {
        return lineCounter < numberOfLines;
      }

      @Override
      public String next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        // The counter is advanced before the read, so a read that fails still uses up one of the
        // lines.
        lineCounter++;
        try {
          return inputStream.readLine();
        } catch (IOException e) {
          // Iterator.next cannot throw checked exceptions, so the IOException is wrapped in an
          // unchecked one.
          throw new UncheckedExecutionException(e);
        }
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

}
