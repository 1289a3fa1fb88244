/*
 * Tests FailureLoggingListener with a Logger made by a dynamic proxy that records every logging
 * call. A failed future should log its message and cause once, at the chosen level. A succeeded
 * future should log nothing. A null logger, level or message should be refused when the listener
 * is created.
 */
package com.e1c.chassis.http.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.util.concurrent.ImmediateEventExecutor;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.event.Level;

class FailureLoggingListenerTest {

  /**
   * Holds the method name and arguments of each recorded logging call, in call order.
   */
  private final List<String> calls = new ArrayList<>();

  /**
   * Logger with every level enabled that records the logging calls.
   */
  private final Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
      new Class<?>[] {Logger.class}, (proxy, method, args) -> {
        // Every is...Enabled check answers true, so no level is skipped for being disabled. Every
        // other call is recorded and returns null.
        if (method.getName().startsWith("is")) {
          return true;
        }
        this.calls.add(method.getName() + Arrays.toString(args));
        return null;
      });

  @Test
  void logsFailedFutureAtChosenLevel() {
    final IOException cause = new IOException("reset");
    // ImmediateEventExecutor futures are already complete, so both listeners run inside
    // addListener and calls is filled before the assertion.
    ImmediateEventExecutor.INSTANCE.<Void>newFailedFuture(cause)
        .addListener(FailureLoggingListener.create(this.logger, Level.WARN, "Write failed"));
    ImmediateEventExecutor.INSTANCE.<Void>newSucceededFuture(null)
        .addListener(FailureLoggingListener.create(this.logger, Level.ERROR, "Read failed"));
    // Exactly one entry is expected: warn with the message and the cause as its two arguments. The
    // ERROR listener on the succeeded future adds nothing.
    assertEquals(List.of("warn[Write failed, " + cause + "]"), this.calls);
  }

  @Test
  void nullArgumentsAreRefused() {
    assertThrows(IllegalArgumentException.class, () -> FailureLoggingListener.create(null, Level.INFO, "m"));
    assertThrows(IllegalArgumentException.class, () -> FailureLoggingListener.create(this.logger, null, "m"));
    assertThrows(IllegalArgumentException.class, () -> FailureLoggingListener.create(this.logger, Level.INFO, null));
  }
}
