package org.meldevio.verifiercloud.client.network;

/**
 * Just a class without information to indicate successful execution.
 */
public class Success { }
