/*
 * Turns a header-only HttpResponse into a FullHttpResponse. The constructor hands the message and
 * both class tokens to the generic base class. newFullHttpMessage supplies the concrete response,
 * built from the message's version and status plus a given content buffer.
 */
package com.e1c.chassis.http.utils;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

/**
 * {@link FullHttpResponse} builder.
 */
public final class FullHttpResponseBuilder
        extends AbstractFullHttpMessageBuilder<HttpResponse, FullHttpResponse, FullHttpResponseBuilder> {
    /**
     * Create new fluent builder.
     *
     * @param httpMessage initial message without content information
     */
    public FullHttpResponseBuilder(final HttpResponse httpMessage) {
        super(httpMessage, FullHttpResponse.class, FullHttpResponseBuilder.class);
    }

    @Override
    protected FullHttpResponse newFullHttpMessage(final HttpResponse httpMessage, final ByteBuf content) {
        final HttpVersion version = httpMessage.protocolVersion();
        final HttpResponseStatus status = httpMessage.status();
        // This method carries over only the version and status, not the headers of httpMessage.
        // Netty's DefaultFullHttpResponse wraps the content buffer without copying it.
        return new DefaultFullHttpResponse(version, status, content);
    }
}
