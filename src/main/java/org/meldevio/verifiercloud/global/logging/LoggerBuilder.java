/*
 * Collects output sinks through chained logTo calls and turns them into one runtime logger. That
 * logger is either returned by build or installed into an initial logger. Each sink method ignores
 * a level of OFF, and the error trigger sink also needs a command to be present. Sinks are created
 * at once, so file sinks open their files when their method is called.
 */
package org.meldevio.verifiercloud.global.logging;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

public final class LoggerBuilder {

  private boolean async = false;
  private List<RuntimeLogger> loggers = Lists.newArrayList();

  private LoggerBuilder() {
    //prohibit others from instantiating
  }

  public static InitialLogger createInitialLogger() {
    return new InitialLogger();
  }

  public static LoggerBuilder create() {
    return new LoggerBuilder();
  }

  private static boolean enablesLogging(Level logLevel) {
    return !logLevel.equals(Level.OFF);
  }

  public LoggerBuilder logToStdOut(Level logLevel) {
    if (enablesLogging(logLevel)) {
      loggers.add(new SystemOutLogger(logLevel));
    }
    return this;
  }

  public LoggerBuilder logToStdError(Level logLevel) {
    if (enablesLogging(logLevel)) {
      loggers.add(new SystemErrorLogger(logLevel));
    }
    return this;
  }

  public LoggerBuilder logToFile(Path file, Level logLevel) throws IOException {
    if (enablesLogging(logLevel)) {
      loggers.add(new FileLogger(file, logLevel));
    }
    return this;
  }

  public LoggerBuilder logToCompressedFile(Path file, Level logLevel) throws IOException {
    if (enablesLogging(logLevel)) {
      loggers.add(new CompressingFileLogger(file, logLevel));
    }
    return this;
  }

  public LoggerBuilder logExceptionsToErrorTrigger(Optional<String> errorTriggerCommand, Level logLevel) {
    if (enablesLogging(logLevel) && errorTriggerCommand.isPresent()) {
      loggers.add(new ErrorTriggerLogger(logLevel, errorTriggerCommand));
    }
    return this;
  }

  public LoggerBuilder logAsynchronously() {
    async = true;
    return this;
  }

  private RuntimeLogger buildRuntimeLogger() {
    RuntimeLogger logger;
    // With no sinks a null logger is used; a single sink is used directly without a composite;
    // several sinks are wrapped in a composite.
    if (loggers.isEmpty()) {
      logger = new NullLogger();
    } else if (loggers.size() == 1) {
      logger = loggers.get(0);
    } else {
      logger = new CompositeLogger(loggers);
    }
    // The async wrapper goes around the combined logger, so one background thread serves all
    // sinks.
    if (async) {
      return new AsynchronousLogger(logger);
    } else {
      return logger;
    }
  }

  /**
   * Each call of build or injectInto creates new wrappers around the same collected sinks.
   */
  public Logger build() {
    return buildRuntimeLogger();
  }

  public void injectInto(InitialLogger logger) {
    logger.setActualLogger(buildRuntimeLogger());
  }
}
