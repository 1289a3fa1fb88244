/*
 * Wraps an ISecurityDialog, forwards every call to it and writes each result at debug level.
 * LoggingSecurityDialogFactory.createSecurityDialog creates it. Its only state is the final
 * adaptee reference, so the adaptee sees the same calls, from authenticate through release, in the
 * same order.
 */
package com.e1c.chassis.http.utils.security;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.http.ContentNegotiationContext;
import com.e1c.chassis.http.IAuthSchemeSpec;
import com.e1c.chassis.http.ISecurityDialog;
import com.e1c.chassis.http.SecurityEnvironment;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
final class LoggingSecurityDialog implements ISecurityDialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingSecurityDialog.class);
    
    private final ISecurityDialog adaptee;
    
    LoggingSecurityDialog(final ISecurityDialog adaptee) {
        this.adaptee = adaptee;
        LOGGER.debug("new {}", adaptee);
    }

    @Override
    public boolean isAuthenticated() {
        final boolean ret = adaptee.isAuthenticated();
        LOGGER.debug("{}.isAuthenticated() returned {}", adaptee, ret);
        return ret;
    }

    @Override
    public boolean authenticate(final HttpRequest httpRequest, final ContentNegotiationContext cnc) {
        final boolean ret = adaptee.authenticate(httpRequest, cnc);
        // Headers are rendered with the factory's headersToString, which replaces Authorization
        // and Proxy-Authorization values with ***, and they are read after the adaptee has run.
        LOGGER.debug("{}.authenticate(headers) returned {} headers={}", adaptee, ret,
            LoggingSecurityDialogFactory.headersToString(httpRequest.headers()));
        return ret;
    }

    @Override
    public @Nonnull SecurityEnvironment getSecurityEnvironment() {
        final SecurityEnvironment ret;
        try {
            ret = adaptee.getSecurityEnvironment();
        } catch (final Exception ex) {
            LOGGER.debug("{}.getSubject() threw {}", adaptee, ex);
            throw ex;
        }

        LOGGER.debug("{}.getSubject() returned {}", adaptee, ret);
        return ret;
    }

    @Override
    public @Nonnull IAuthSchemeSpec getAuthSchemeSpec() {
        // The spec is returned exactly as the adaptee gave it, without the LoggingAuthSchemeSpec
        // wrapper that the factory adds.
        final IAuthSchemeSpec ret = adaptee.getAuthSchemeSpec();
        LOGGER.debug("{}.getAuthSchemeSpecName() returned {}", adaptee, ret);
        return ret;
    }
    
    @Override
    public @Nonnull FullHttpResponse getUnauthorizedResponse() {
        final FullHttpResponse ret;
        try {
            ret = adaptee.getUnauthorizedResponse();
        } catch (final Exception ex) {
            LOGGER.debug("{}.getUnauthorizedResponse() threw {}", adaptee, ex);
            throw ex;
        }
        LOGGER.debug("{}.getUnauthorizedResponse() returned {}", adaptee, ret);
        return ret;
    }

    @Override
    public void release() {
        adaptee.release();
        // The line is logged after release returns, so the adaptee's toString is evaluated on a
        // dialog that has already been released.
        LOGGER.debug("{}.release()", adaptee);
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" [");
        sb.append("adaptee=[").append(adaptee).append(']');
        sb.append(']');
        return sb.toString();
    }
    
}
