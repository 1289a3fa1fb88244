// Stand-in for the server's error response customizer.
package com.e1c.chassis.http;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * Application hook that creates error responses.
 */
public interface ErrorResponseCustomizer {
    /**
     * Creates an error response.
     *
     * @param status        status of the error
     * @param message       message, may be null
     * @param cause         cause, may be null
     * @param endpoint      endpoint of the channel, may be null
     * @param requestTarget restored request target, may be null
     * @param cnc           content negotiation context
     * @return response, or null to use the fallback
     */
    FullHttpResponse create(HttpResponseStatus status, String message, Throwable cause, HttpEndpoint endpoint,
        String requestTarget, ContentNegotiationContext cnc);
}
