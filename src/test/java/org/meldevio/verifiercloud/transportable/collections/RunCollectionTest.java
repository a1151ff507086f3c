/*
 * Checks how DefaultRunCollection builds run collections. It covers the defaults that a builder
 * given only runs falls back to, the union of file hashes its runs require, and that each build
 * gets an identity of its own that survives Java serialization. It also checks which inputs make
 * the builder reject a collection. The run helper wraps file entries into a DefaultFileHierarchy
 * under one fixed command, and the hash helper gives content hashes, so files with the same text
 * share a hash.
 */
package org.meldevio.verifiercloud.transportable.collections;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.util.HashUtils;
import org.meldevio.verifiercloud.transportable.file_hierarchy.FileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileAtRelativePath;
import org.meldevio.verifiercloud.transportable.file_hierarchy.string_based.DefaultFileHierarchy;
import org.meldevio.verifiercloud.transportable.run.Run;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.MinimalRequirements;

public class RunCollectionTest {

  /**
   * SHA-1 of the UTF-8 bytes, so equal strings always give equal hashes; this is how two runs
   * below can point at the same file content from different paths.
   */
  private static HashCode hash(String content) {
    return HashUtils.getSha1Hash(content.getBytes(Charsets.UTF_8));
  }

  /**
   * Every run uses the same command and differs only in its files; called with no arguments it
   * gives a run over an empty file list, enough where the files do not matter.
   */
  private static Run run(FileAtRelativePath... files) {
    return RunBuilder.forCommand(ImmutableList.of("wc", "input.c"))
        .addFiles(new DefaultFileHierarchy(ImmutableList.copyOf(files)))
        .build();
  }

  @Test
  public void testDefaultsAndRequiredFileHashes() {
    // Both runs hold the "tool" content, at "tool.sh" here and at "bin/tool.sh" in the second run,
    // while their "input.c" contents differ.
    Run first = run(new DefaultFileAtRelativePath(hash("tool"), "tool.sh"),
        new DefaultFileAtRelativePath(hash("a"), "input.c"));
    Run second = run(new DefaultFileAtRelativePath(hash("tool"), "bin/tool.sh"),
        new DefaultFileAtRelativePath(hash("b"), "input.c"));
    RunCollection collection = DefaultRunCollection.forRuns(ImmutableList.of(first, second)).build();

    // The collection keeps its runs in the order they were handed to forRuns.
    Assert.assertEquals(ImmutableList.of(first, second), collection.getRuns());
    // A file used by several runs is required only once.
    Assert.assertEquals(ImmutableSet.of(hash("tool"), hash("a"), hash("b")),
        collection.getAllRequiredFileHashes());
    // With nothing but runs set, the collection has idle priority, the minimal requirements, an
    // empty name and no user name.
    Assert.assertEquals(SchedulingPriority.IDLE, collection.getPriority());
    Assert.assertEquals(MinimalRequirements.getInstance(), collection.getRequirements());
    Assert.assertEquals("", collection.getName());
    Assert.assertFalse(collection.getUserName().isPresent());
  }

  @Test
  public void testIdentityTravelsWithTheCollection() throws Exception {
    // Sets every optional field so that the serialized copy below can be checked for more than the
    // defaults.
    DefaultRunCollection.DefaultRunCollectionBuilder builder =
        DefaultRunCollection.forRuns(ImmutableList.of(run()))
            .setInitialPriority(SchedulingPriority.URGENT)
            .setName("nightly")
            .setUserName(Optional.of("alice"));
    RunCollection collection = builder.build();
    // Two builds from one unchanged builder are unequal, so equality follows an identity given at
    // build time and not the fields that were set.
    Assert.assertNotEquals(collection, builder.build());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Round trip through Java serialization in memory; the try blocks close both streams before
    // the bytes are read.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(collection);
    }
    RunCollection copy;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      copy = (RunCollection) in.readObject();
    }
    // The copy equals the original, keeps the same id and keeps the priority and user name set on
    // the builder, so a collection keeps its identity after serialization.
    Assert.assertEquals(collection, copy);
    Assert.assertEquals(collection.getId(), copy.getId());
    Assert.assertEquals(SchedulingPriority.URGENT, copy.getPriority());
    Assert.assertEquals("alice", copy.getUserName().get());
  }

  @Test
  public void testInvalidCollections() {
    // Each builder here is valid to create and fails only in build(): one has no runs at all, the
    // other a name with a line break.
    DefaultRunCollection.DefaultRunCollectionBuilder[] invalid = {
        DefaultRunCollection.forRuns(ImmutableList.<Run>of()),
        DefaultRunCollection.forRuns(ImmutableList.of(run())).setName("two\nlines")};
    for (DefaultRunCollection.DefaultRunCollectionBuilder builder : invalid) {
      try {
        builder.build();
        // Reached only if build() accepted the invalid input, which fails the test.
        Assert.fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
