// Stand-in for the server's ContentNegotiationContext, attached to a channel by the server.
package com.e1c.chassis.http;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * Content negotiation context of a channel.
 */
public class ContentNegotiationContext {

    private static final AttributeKey<ContentNegotiationContext> KEY = AttributeKey.valueOf(ContentNegotiationContext.class.getName());

    /**
     * @param channel channel
     * @return the instance attached to the channel, or null
     */
    public static ContentNegotiationContext get(final Channel channel) {
        return channel.attr(KEY).get();
    }

    /**
     * Attaches an instance to a channel.
     *
     * @param channel channel
     * @param value   instance
     */
    public static void set(final Channel channel, final ContentNegotiationContext value) {
        channel.attr(KEY).set(value);
    }
}
