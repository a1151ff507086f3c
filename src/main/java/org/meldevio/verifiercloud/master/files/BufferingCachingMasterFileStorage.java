/*
 * Pairs the in-memory write buffer with the caching storage, so adds return before the disk write
 * while reads can reuse cached contents.
 */
package org.meldevio.verifiercloud.master.files;

import com.google.inject.Inject;

import org.meldevio.verifiercloud.global.logging.Logger;

public class BufferingCachingMasterFileStorage
		extends BufferingMasterFileStorage
		implements MasterFileStorage {
	@Inject
	public BufferingCachingMasterFileStorage(Logger logger) {
		super(logger, new CachingMasterFileStorage(logger));
	}
}
