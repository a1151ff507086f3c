package org.meldevio.verifiercloud.client.files;

/**
 * A FileStorage for a client WebFrontEnd.
 */
public interface BackEndWebClientFileStorage extends WebClientFileStorage, BackEndClientFileStorage {}
