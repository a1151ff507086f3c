/*
 * Returns the constant MASTER_INFORMATION on every call without contacting a master, so it never
 * actually throws the declared exception.
 */
package org.meldevio.verifiercloud.client.applications.webclient.info;

import org.meldevio.verifiercloud.client.network.exceptions.MasterSummaryNotRetrievableException;

public class DummyMasterInformationProvider implements MasterInformationProvider {

  public static final String MASTER_INFORMATION = "Dummy master information.";

  @Override
  public String getMasterInfoAsHtml() throws MasterSummaryNotRetrievableException {
    return MASTER_INFORMATION;
  }
}
