/*
 * Tests the static helpers of LinuxSystemInformationProvider with fixed input, then checks the
 * provider's readings of the machine running the test for consistency.
 */
package org.meldevio.verifiercloud.global.util.system.linux;

import com.google.common.collect.ImmutableSet;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.transportable.info.processors.Processor;
import org.meldevio.verifiercloud.transportable.info.worker.constant.HostInformation;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;

public class LinuxSystemInformationProviderTest {

  @Test
  public void testShortenHostname() {
    // The part before the first dot is kept, and a name without a dot comes back as is. a..b,
    // which has an empty part between its dots, also comes back unchanged.
    Assert.assertEquals("node1", LinuxSystemInformationProvider.shortenHostname("node1.example.org"));
    Assert.assertEquals("node1", LinuxSystemInformationProvider.shortenHostname("node1"));
    Assert.assertEquals("a..b", LinuxSystemInformationProvider.shortenHostname("a..b"));
  }

  @Test
  public void testUnusableProcessorsFromCpuList() {
    // Six processors with ids 0 to 5, where the second argument i / 2 pairs them as 0, 0, 1, 1, 2,
    // 2.
    ImmutableSet.Builder<Processor> all = ImmutableSet.builder();
    for (int i = 0; i < 6; i++) {
      all.add(new Processor(i, i / 2, 0));
    }
    // The cpu list 0-1,3-4 allows ids 0, 1, 3 and 4, so the unusable set is the rest: ids 2 and 5.
    // A list covering 0-5 leaves none unusable.
    Assert.assertEquals(ImmutableSet.of(new Processor(2, 1, 0), new Processor(5, 2, 0)),
        LinuxSystemInformationProvider.calculateUnusableProcessors("0-1,3-4", all.build()));
    Assert.assertEquals(ImmutableSet.of(),
        LinuxSystemInformationProvider.calculateUnusableProcessors("0-5", all.build()));
  }

  @Test
  public void testThisMachine() throws Exception {
    LinuxSystemInformationProvider provider =
        new LinuxSystemInformationProvider(LoggerBuilder.create().build());
    HostInformation host = provider.getHostInformation();
    // A second call returns the same instance, so the host data is built once per provider.
    Assert.assertSame(host, provider.getHostInformation());
    Assert.assertEquals(provider.getHostname(), host.getHostname());
    Assert.assertFalse(host.getProcessors().isEmpty());
    Assert.assertEquals(host.getProcessors().size(), host.getProcessorNumaNodeMapping().size());
    Assert.assertTrue(host.getTotalMemory().isGreaterThan(MemoryUnit.zero()));
    // Usable memory may not exceed the total, and the unusable processors must all be among the
    // host's processors.
    Assert.assertFalse(provider.getUsableMemory().isGreaterThan(host.getTotalMemory()));
    Assert.assertTrue(provider.getFreeSpaceTemp().isGreaterThan(MemoryUnit.zero()));
    Assert.assertTrue(host.getProcessors().containsAll(provider.getUnusableProcessors()));
  }
}
