/*
 * Builds a typed master-communication exception from a failure message alone, for failed request
 * futures.
 */
package org.meldevio.verifiercloud.client.network.results;

import org.meldevio.verifiercloud.client.network.exceptions.MasterCommunicationException;

public interface ExceptionFactory<E extends MasterCommunicationException> {
  public E createException(String message);
}
