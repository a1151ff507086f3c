/*
 * Serves the master's status as an HTML page and keeps the rendered string in a cache.
 * getMasterInfoAsHtml reads from a OneValueCache built with the configured refresh interval and
 * with the inner InfoPageProvider as its source. When the cache asks that provider for a value, it
 * fetches a MasterSummary over the MasterConnection and renders it with HTMLOutputFormatter. If
 * the summary cannot be obtained, the caller gets a MasterSummaryNotRetrievableException.
 */
package org.meldevio.verifiercloud.client.applications.webclient.info;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.concurrent.ExecutionException;

import org.meldevio.verifiercloud.client.applications.infoclient.formatting.HTMLOutputFormatter;
import org.meldevio.verifiercloud.client.network.MasterConnection;
import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;
import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.util.system.cache.InstanceProvider;
import org.meldevio.verifiercloud.global.util.system.cache.OneValueCache;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class CachingMasterInformationProvider implements MasterInformationProvider {

  private final MasterConnection masterConnection;
  private final Logger logger;
  private final String masterHostname;
  /**
   * Kept wrapped because HTMLOutputFormatter takes an Optional interval; here the Optional is
   * always present.
   */
  private final Optional<TimeInterval> infoPageRefreshInterval;
  private final OneValueCache<String, MasterSummaryNotRetrievableException> pageCache;

  @Inject
  public CachingMasterInformationProvider(
      MasterConnection pMasterConnection,
      Logger pLogger,
      @Named("connectionBuilderHost") String pMasterHostname,
      @Named("masterInfoRefreshInterval")  TimeInterval pInfoPageRefreshInterval) {

    masterConnection = Preconditions.checkNotNull(pMasterConnection);
    logger = Preconditions.checkNotNull(pLogger);
    masterHostname = Preconditions.checkNotNull(pMasterHostname);
    // Guava's Optional.of rejects null, so a missing refresh interval makes construction fail with
    // a NullPointerException.
    infoPageRefreshInterval = Optional.of(pInfoPageRefreshInterval);
    pageCache = new OneValueCache<>(pInfoPageRefreshInterval, new InfoPageProvider());
  }

  @Override
  public String getMasterInfoAsHtml() throws MasterSummaryNotRetrievableException {
    return pageCache.get();
  }

  private final class InfoPageProvider implements
      InstanceProvider<String, MasterSummaryNotRetrievableException> {
    @Override
    public String getInstance() throws MasterSummaryNotRetrievableException {
      MasterSummary masterSummary;
      try {
        // Waits on the summary request; an interrupt or a failed computation is rethrown as the
        // checked exception, carrying only the original message.
        masterSummary = masterConnection.getMasterSummary().get();
      } catch (InterruptedException | ExecutionException e) {
        throw new MasterSummaryNotRetrievableException(e.getMessage());
      }

      // A new formatter is created for each rendering and given the hostname and refresh interval
      // for the page it produces.
      HTMLOutputFormatter formatter = new HTMLOutputFormatter(masterHostname,
          infoPageRefreshInterval, logger);
      return formatter.generateOutput(masterSummary);
    }
  }
}
