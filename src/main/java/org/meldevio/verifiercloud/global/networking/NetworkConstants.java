package org.meldevio.verifiercloud.global.networking;

public class NetworkConstants {

  // Clients and client-managers connect to this port on master.by default
	public static final int CLIENT_TO_MASTER_PORT = 15140;
	// Worker connect to this port on master.by default
	public static final int WORKER_TO_MASTER_PORT = 15141;
}
