/*
 * Assembles the full stack: reads run on a background thread, adds are buffered in memory, and
 * stored contents are cached, while uncaught reader-thread failures go to the given handler.
 */
package org.meldevio.verifiercloud.master.files;

import com.google.inject.Inject;

import org.meldevio.verifiercloud.global.application.ExecuteErrorTriggerUncaughtExceptionHandler;
import org.meldevio.verifiercloud.global.logging.Logger;

public class ConcurrentBufferingCachingMasterFileStorage
		extends ConcurrentReadMasterFileStorage {
	@Inject
	public ConcurrentBufferingCachingMasterFileStorage(
			ExecuteErrorTriggerUncaughtExceptionHandler exceptionHandler,
			Logger logger) {
		super(new BufferingCachingMasterFileStorage(logger),
				exceptionHandler);
	}
}
