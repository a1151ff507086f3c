package org.meldevio.verifiercloud.client.network.exceptions;

/**
 * This exception is thrown when the summary of the master could not be retrieved.
 */
public class MasterSummaryNotRetrievableException extends MasterCommunicationException {

  /**
   * There is only a message constructor, so no cause is ever attached.
   */
  public MasterSummaryNotRetrievableException(String message) {
    super(message);
  }

}
