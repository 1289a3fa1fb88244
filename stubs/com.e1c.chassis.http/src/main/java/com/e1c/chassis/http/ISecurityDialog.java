// Stand-in for the server's security dialog.
package com.e1c.chassis.http;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;

/**
 * Authentication dialog with one client.
 */
public interface ISecurityDialog {
    /**
     * @return true once the client is authenticated
     */
    boolean isAuthenticated();

    /**
     * Authenticates the client by a request.
     *
     * @param httpRequest request
     * @param cnc         content negotiation context
     * @return true if authenticated
     */
    boolean authenticate(HttpRequest httpRequest, ContentNegotiationContext cnc);

    /**
     * @return security environment of the authenticated client
     */
    SecurityEnvironment getSecurityEnvironment();

    /**
     * @return scheme spec of the dialog
     */
    IAuthSchemeSpec getAuthSchemeSpec();

    /**
     * @return response that asks the client to authenticate
     */
    FullHttpResponse getUnauthorizedResponse();

    /**
     * Releases the dialog.
     */
    void release();
}
