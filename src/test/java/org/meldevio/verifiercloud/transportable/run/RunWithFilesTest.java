/*
 * Checks that every Run has its own identity. Each build() call yields a distinct run with its own
 * unique secure id, even when the settings are equal. Java serialization within the same process
 * resolves a read-back run to the very instance that was written.
 */
package org.meldevio.verifiercloud.transportable.run;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Assert;
import org.junit.Test;

public class RunWithFilesTest {

  /**
   * Serializes to a byte array and deserializes it again. Closing the output stream first flushes
   * all bytes before they are read.
   */
  private static Object roundTrip(Object object) throws IOException, ClassNotFoundException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      return in.readObject();
    }
  }

  @Test
  public void testEachRunIsUnique() {
    RunBuilder builder = RunBuilder.forCommand(ImmutableList.of("true"));
    // Both runs come from one builder with identical settings, yet they differ, so equality
    // follows the id and not the settings.
    Run first = builder.build();
    Run second = builder.build();
    Assert.assertNotEquals(first, second);
    Assert.assertNotEquals(first.getUniqueSecureId(), second.getUniqueSecureId());
    // The text form shows only the unique id.
    Assert.assertEquals("Run[" + first.getUniqueSecureId() + "]", first.toString());
  }

  @Test
  public void testReadBackInTheSameProcessResolvesToTheSentRun() throws Exception {
    Run run = RunBuilder.forCommand(ImmutableList.of("echo", "hello")).build();
    // assertSame checks that reading back returns the existing object, not an equal copy.
    Assert.assertSame(run, roundTrip(run));
    // Two runs in one message stay two runs.
    Run other = RunBuilder.forCommand(ImmutableList.of("echo", "hello")).build();
    Object readList = roundTrip(ImmutableList.of(run, other));
    Assert.assertEquals(ImmutableList.of(run, other), readList);
    // Both runs have the same command, yet within a list they still resolve to their own separate
    // instances.
    Assert.assertSame(other, ((ImmutableList<?>) readList).get(1));
  }
}
