// Stand-in for the server's security dialog factory.
package com.e1c.chassis.http;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * Factory of security dialogs for one authentication scheme.
 */
public interface ISecurityDialogFactory {
    /**
     * @param headers request headers
     * @return true if the scheme can handle the request
     */
    boolean canHandle(HttpHeaders headers);

    /**
     * Appends the scheme's challenge to response headers.
     *
     * @param responseHeaders response headers
     */
    void appendAuthHeaders(HttpHeaders responseHeaders);

    /**
     * @return new dialog
     */
    ISecurityDialog createSecurityDialog();

    /**
     * @return scheme spec
     */
    IAuthSchemeSpec getAuthSchemeSpec();
}
