/*
 * Reports a file the master lacks, identified by its hash; the second constructor appends the
 * given text after a period, giving "File not available: <hash>. <text>".
 */
package org.meldevio.verifiercloud.client.network.exceptions;

import com.google.common.hash.HashCode;

public class FileNotAvailableOnTheMaster extends MasterCommunicationException {

  private static final long serialVersionUID = 1L;

  public FileNotAvailableOnTheMaster(HashCode fileHash) {
    super("File not available: " + fileHash.toString());
  }

  public FileNotAvailableOnTheMaster(HashCode fileHash, String message) {
    super("File not available: " + fileHash.toString() + ". " + message);
  }
}
