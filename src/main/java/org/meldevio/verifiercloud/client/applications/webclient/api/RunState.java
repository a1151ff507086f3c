/*
 * States a run reports; removeRun stops runs only while PENDING or PROCESSING.
 */
package org.meldevio.verifiercloud.client.applications.webclient.api;

public enum RunState {
  PENDING, PROCESSING, FINISHED, UNKNOWN;
}
