/*
 * Prints to standard error at a level injected under the logLevel name; close leaves System.err
 * open for the rest of the process.
 */
package org.meldevio.verifiercloud.global.logging;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.logging.Level;

class SystemErrorLogger extends PrintStreamLogger {

  @Inject
  SystemErrorLogger(@Named(LOGLEVEL_ANNOTATION) final Level logLevel) {
    super(System.err, logLevel);
  }

  @Override
  public void close() throws IOException {
    // do Nothing.
  }

}
