/*
 * Tests that CachingMasterInformationProvider builds its HTML page from the master summary,
 * HTML-escapes the configured master name, and reuses the same page until the refresh interval has
 * passed. CountingMaster counts every summary request and can be switched to fail, which shows
 * that a failed request reaches the caller and is not kept in place of a page.
 */
package org.meldevio.verifiercloud.client.applications.webclient.info;

import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.client.network.DummyMasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.global.logging.MemoryLogger;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class CachingMasterInformationProviderTest {

  /** Counts the summaries asked for; fails while {@code down} is set. */
  private static class CountingMaster extends DummyMasterConnection {
    int requests = 0;
    boolean down = false;

    @Override
    public CheckedFuture<MasterSummary, MasterSummaryNotRetrievableException> getMasterSummary() {
      requests++;
      if (down) {
        return Futures.immediateFailedCheckedFuture(new MasterSummaryNotRetrievableException("master down"));
      }
      return super.getMasterSummary();
    }
  }

  private final CountingMaster master = new CountingMaster();

  @Test
  public void pageIsBuiltOncePerRefreshInterval() throws Exception {
    CachingMasterInformationProvider provider =
        new CachingMasterInformationProvider(master, new MemoryLogger(), "master<1>", TimeInterval.minutes(1));
    String page = provider.getMasterInfoAsHtml();
    // The name "master<1>" must appear escaped, so it cannot inject markup.
    Assert.assertTrue(page, page.contains("master&lt;1&gt;"));
    // The TestWorker row comes from the dummy summary; an interval of one minute is printed as 60
    // s.
    Assert.assertTrue(page, page.contains("<td>TestWorker</td>") && page.contains("refreshed every 60 s"));
    // A second call within the interval returns the very same string object and sends no new
    // request.
    Assert.assertSame(page, provider.getMasterInfoAsHtml());
    Assert.assertEquals(1, master.requests);

    // With a zero interval every call asks again; the 5 ms sleep lets the clock move past the zero
    // interval, giving 1 + 2 = 3 requests.
    CachingMasterInformationProvider uncached =
        new CachingMasterInformationProvider(master, new MemoryLogger(), "m", TimeInterval.seconds(0));
    uncached.getMasterInfoAsHtml();
    Thread.sleep(5);
    uncached.getMasterInfoAsHtml();
    Assert.assertEquals(3, master.requests);
  }

  @Test
  public void unreachableMasterIsReportedAndAskedAgain() throws Exception {
    CachingMasterInformationProvider provider =
        new CachingMasterInformationProvider(master, new MemoryLogger(), "m", TimeInterval.minutes(1));
    master.down = true;
    try {
      provider.getMasterInfoAsHtml();
      Assert.fail();
    } catch (MasterSummaryNotRetrievableException expected) {
      Assert.assertTrue(expected.getMessage(), expected.getMessage().contains("master down"));
    }
    master.down = false;
    provider.getMasterInfoAsHtml();
    // One failed and one successful request make 2, so the failure was not stored as the page.
    Assert.assertEquals(2, master.requests);
  }
}
