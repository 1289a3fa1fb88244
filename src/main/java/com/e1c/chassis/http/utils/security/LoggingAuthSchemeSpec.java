/*
 * Decorates an IAuthSchemeSpec so that each call to getName, getRealm and getOrder goes to the
 * wrapped spec, and the result is written to the debug log and returned unchanged.
 * LoggingSecurityDialogFactory.getAuthSchemeSpec creates the instances.
 */
package com.e1c.chassis.http.utils.security;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.http.IAuthSchemeSpec;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
final class LoggingAuthSchemeSpec implements IAuthSchemeSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingAuthSchemeSpec.class);
    
    private final IAuthSchemeSpec adaptee;

    LoggingAuthSchemeSpec(final IAuthSchemeSpec adaptee) {
        this.adaptee = adaptee;
        // Logs the wrapped spec's toString, so the creation of each wrapper shows up before any of
        // its methods run.
        LOGGER.debug("new {}", adaptee);
    }
    
    @Override
    public @Nonnull String getName() {
        final String ret = adaptee.getName();
        // The delegate is called first and the log line is written after it, so an exception from
        // the adaptee propagates with nothing logged.
        LOGGER.debug("{}.getName() returned {}", adaptee, ret);
        return ret;
    }

    @Override
    public @Nullable String getRealm() {
        final String ret = adaptee.getRealm();
        LOGGER.debug("{}.getRealm() returned {}", adaptee, ret);
        return ret;
    }

    @Override
    public int getOrder() {
        final int ret = adaptee.getOrder();
        LOGGER.debug("{}.getOrder() returned {}", adaptee, ret);
        return ret;
    }    

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" [");
        sb.append("adaptee=[").append(adaptee).append(']');
        sb.append(']');
        return sb.toString();
    }    

}
