/*
 * Turns a header-only HttpRequest into a FullHttpRequest. The constructor hands the message and
 * both class tokens to the generic base class. newFullHttpMessage supplies the concrete request,
 * built from the message's version, method and URI plus a given content buffer.
 */
package com.e1c.chassis.http.utils;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

/**
 * {@link FullHttpRequest} builder.
 */
public final class FullHttpRequestBuilder
        extends AbstractFullHttpMessageBuilder<HttpRequest, FullHttpRequest, FullHttpRequestBuilder> {
    /**
     * Create new fluent builder.
     *
     * @param httpMessage initial message without content information
     */
    public FullHttpRequestBuilder(final HttpRequest httpMessage) {
        super(httpMessage, FullHttpRequest.class, FullHttpRequestBuilder.class);
    }

    @Override
    protected FullHttpRequest newFullHttpMessage(final HttpRequest httpMessage, final ByteBuf content) {
        final HttpVersion version = httpMessage.protocolVersion();
        final HttpMethod method = httpMessage.method();
        final String uri = httpMessage.uri();
        // This method carries over only the version, method and URI, not the headers of
        // httpMessage. Netty's DefaultFullHttpRequest takes the content buffer as given rather
        // than copying it.
        return new DefaultFullHttpRequest(version, method, uri, content);
    }
}
