// Stand-in for the server's NettyHttpServerEnvironment, attached to a channel by the server.
package com.e1c.chassis.http;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * Server environment of a channel.
 */
public class NettyHttpServerEnvironment {

    private static final AttributeKey<NettyHttpServerEnvironment> KEY = AttributeKey.valueOf(NettyHttpServerEnvironment.class.getName());

    private final boolean tlsInUse;

    private final ErrorResponseCustomizer errorResponseCustomizer;

    /**
     * @param tlsInUse                whether the channel uses TLS
     * @param errorResponseCustomizer application error response customizer, may be null
     */
    public NettyHttpServerEnvironment(final boolean tlsInUse, final ErrorResponseCustomizer errorResponseCustomizer) {
        this.tlsInUse = tlsInUse;
        this.errorResponseCustomizer = errorResponseCustomizer;
    }

    /**
     * @return whether the channel uses TLS
     */
    public boolean isTlsInUse() {
        return this.tlsInUse;
    }

    /**
     * @return application error response customizer, or null
     */
    public ErrorResponseCustomizer getErrorResponseCustomizer() {
        return this.errorResponseCustomizer;
    }

    /**
     * @param channel channel
     * @return the instance attached to the channel, or null
     */
    public static NettyHttpServerEnvironment get(final Channel channel) {
        return channel.attr(KEY).get();
    }

    /**
     * Attaches an instance to a channel.
     *
     * @param channel channel
     * @param value   instance
     */
    public static void set(final Channel channel, final NettyHttpServerEnvironment value) {
        channel.attr(KEY).set(value);
    }
}
