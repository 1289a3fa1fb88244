/*
 * Decorates an ISecurityDialogFactory with debug logging: each call goes to the adaptee first, and
 * its outcome is logged afterwards. The objects it hands out, the dialog from createSecurityDialog
 * and the spec from getAuthSchemeSpec, are wrapped in LoggingSecurityDialog and
 * LoggingAuthSchemeSpec, so later calls on them are logged too. headersToString is the shared
 * helper that renders headers for these log lines.
 */
package com.e1c.chassis.http.utils.security;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.http.IAuthSchemeSpec;
import com.e1c.chassis.http.ISecurityDialog;
import com.e1c.chassis.http.ISecurityDialogFactory;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
public final class LoggingSecurityDialogFactory implements ISecurityDialogFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingSecurityDialogFactory.class);
    
    private final ISecurityDialogFactory adaptee;
    
    /**
     * Builds one string from every header entry, with one item per value for a repeated name,
     * joined as {a=1; b=2}; with no headers it returns {}. For Host: x and Authorization: Basic
     * abc the result is {Host=x; Authorization=***}.
     */
    public static String headersToString(final HttpHeaders headers) {
        final StringJoiner sj = new StringJoiner("; ", "{", "}");
        final List<Map.Entry<String, String>> headersList = headers.entries();
        for (final Map.Entry<String, String> ent : headersList) {
            // credentials are not written to the log
            if (HttpHeaderNames.AUTHORIZATION.contentEqualsIgnoreCase(ent.getKey())
                || HttpHeaderNames.PROXY_AUTHORIZATION.contentEqualsIgnoreCase(ent.getKey())) {
                sj.add(ent.getKey() + "=***");
                continue;
            }
            sj.add(ent.getKey() + '=' + ent.getValue());
        }
        return sj.toString();
    }
    
    public LoggingSecurityDialogFactory(final ISecurityDialogFactory adaptee) {
        this.adaptee = adaptee;
        LOGGER.debug("new {}", adaptee);
    }

    @Override
    public boolean canHandle(final HttpHeaders headers) {
        final boolean ret = adaptee.canHandle(headers);
        LOGGER.debug("{}.canProcess(headers) returned {}, headers={}", adaptee, ret, headersToString(headers));
        return ret;
    }

    @Override
    public void appendAuthHeaders(final HttpHeaders responseHeaders) {
        adaptee.appendAuthHeaders(responseHeaders);
        // The line is logged after the adaptee has appended, so the output shows the response
        // headers including the ones it added.
        LOGGER.debug("{}.appendAuthHeaders(headers) headers={}", adaptee, headersToString(responseHeaders));
    }
    
    @Override
    public @Nonnull ISecurityDialog createSecurityDialog() {
        final ISecurityDialog ret = adaptee.createSecurityDialog();
        LOGGER.debug("{}.createSecurityDialog() returned {}", adaptee, ret);
        return new LoggingSecurityDialog(ret);
    }

    @Override
    public @Nonnull IAuthSchemeSpec getAuthSchemeSpec() {
        final IAuthSchemeSpec ret = adaptee.getAuthSchemeSpec();
        LOGGER.debug("{}.getAuthSchemeSpecName() returned {}", adaptee, ret);
        return new LoggingAuthSchemeSpec(ret);
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" [");
        sb.append("adaptee=[").append(adaptee).append(']');
        sb.append(']');
        return sb.toString();
    }

}
