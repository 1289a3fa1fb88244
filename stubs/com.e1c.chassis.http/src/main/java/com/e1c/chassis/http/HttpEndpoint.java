// Stand-in for the server's HttpEndpoint, attached to a channel by the server.
package com.e1c.chassis.http;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * Endpoint that a channel serves.
 */
public class HttpEndpoint {

    private static final AttributeKey<HttpEndpoint> KEY = AttributeKey.valueOf(HttpEndpoint.class.getName());

    /**
     * @param channel channel
     * @return the instance attached to the channel, or null
     */
    public static HttpEndpoint getIfSet(final Channel channel) {
        return channel.attr(KEY).get();
    }

    /**
     * Attaches an instance to a channel.
     *
     * @param channel channel
     * @param value   instance
     */
    public static void set(final Channel channel, final HttpEndpoint value) {
        channel.attr(KEY).set(value);
    }
}
