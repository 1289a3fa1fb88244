/*
 * Netty future listener that, when an operation fails, logs a fixed message with the future's
 * cause at a chosen SLF4J level through the caller's logger. Successful futures produce no output.
 * Each level's call is guarded by the matching isEnabled check.
 */
package com.e1c.chassis.http.utils;

import com.e1c.chassis.gears.base.GearsPreconditions;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Слушатель события завершения операции с {@link io.netty.util.concurrent.Future}, который позволяет записывать
 * ошибки выполнения операции в лог, если они возникли.
 */
public final class FailureLoggingListener
    implements GenericFutureListener<Future<Void>> {

  /**
   * The class's own logger, used only to report an unexpected level, apart from the caller's
   * logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FailureLoggingListener.class);

  private final Logger logger;

  private final Level level;

  private final String message;


  /**
   * Rejects a null logger, level or message through checkArgument before building the immutable
   * listener.
   */
  public static FailureLoggingListener create(final Logger logger, final Level level, final String message) {

    GearsPreconditions.checkArgument(logger != null, "logger must not be null'");
    GearsPreconditions.checkArgument(level != null, "level must not be null'");
    GearsPreconditions.checkArgument(message != null, "message must not be null'");

    return new FailureLoggingListener(logger, level, message);
  }

  private FailureLoggingListener(final Logger logger, final Level level, final String message) {

    this.logger = logger;
    this.level = level;
    this.message = message;
  }

  @Override
  public void operationComplete(final Future<Void> future)
      throws Exception {

    if (!future.isSuccess()) {

      switch (this.level) {
      case TRACE:
        if (this.logger.isTraceEnabled()) {
          // The cause goes last, so SLF4J prints its stack trace along with the message.
          this.logger.trace(this.message, future.cause());
        }
        break;
      case DEBUG:
        if (this.logger.isDebugEnabled()) {
          this.logger.debug(this.message, future.cause());
        }
        break;
      case INFO:
        if (this.logger.isInfoEnabled()) {
          this.logger.info(this.message, future.cause());
        }
        break;
      case WARN:
        if (this.logger.isWarnEnabled()) {
          this.logger.warn(this.message, future.cause());
        }
        break;
      case ERROR:
        if (this.logger.isErrorEnabled()) {
          this.logger.error(this.message, future.cause());
        }
        break;
      // An unmatched level is reported as a warning on the class's logger, and the failure is
      // still logged at debug on the caller's logger.
      default:
        if (LOGGER.isWarnEnabled()) {
          LOGGER.warn(IMessagesList.Messages.unsupportedLogLevel(this.level));
        }
        if (this.logger.isDebugEnabled()) {
          this.logger.debug(this.message, future.cause());
        }
      }
    }
  }
}
