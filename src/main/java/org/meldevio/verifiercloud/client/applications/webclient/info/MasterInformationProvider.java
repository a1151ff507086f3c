/*
 * Contract for supplying the master's status as an HTML string; it fails with
 * MasterSummaryNotRetrievableException when the summary cannot be obtained.
 */
package org.meldevio.verifiercloud.client.applications.webclient.info;

import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;

public interface MasterInformationProvider {

  public String getMasterInfoAsHtml() throws MasterSummaryNotRetrievableException;

}
