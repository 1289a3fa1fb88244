/*
 * Tests LoggingSecurityDialogFactory, a wrapper that logs calls and forwards them to another
 * security dialog factory. BasicScheme plays factory, dialog and scheme spec at once, and its
 * fields let the test check by identity that values and exceptions pass through the wrapper
 * unchanged. The test also checks that the wrapper hands out its own spec and dialog objects. A
 * second test checks that header printing masks credentials.
 */
package com.e1c.chassis.http.utils.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.http.ContentNegotiationContext;
import com.e1c.chassis.http.IAuthSchemeSpec;
import com.e1c.chassis.http.ISecurityDialog;
import com.e1c.chassis.http.ISecurityDialogFactory;
import com.e1c.chassis.http.SecurityEnvironment;
import com.e1c.chassis.http.utils.HttpResponses;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import org.junit.jupiter.api.Test;

class LoggingSecurityDialogFactoryTest {

    /**
     * Factory of the Basic scheme with a single dialog, which is also its own scheme spec.
     */
    private static final class BasicScheme implements ISecurityDialogFactory, ISecurityDialog, IAuthSchemeSpec {
        /**
         * The environment, 401 response and exception are each created once, so results seen
         * through the wrapper can be checked with assertSame.
         */
        private final SecurityEnvironment environment = new SecurityEnvironment();
        private final FullHttpResponse unauthorized = HttpResponses.unauthorized("log in");
        private final IllegalStateException notAuthenticated = new IllegalStateException("not authenticated");
        /**
         * False until authenticate sees a Basic Authorization header.
         */
        private boolean authenticated;
        /**
         * Set by release() so the test can see the call was forwarded.
         */
        private boolean released;

        @Override
        public boolean canHandle(final HttpHeaders headers) {
            return headers.get(HttpHeaderNames.AUTHORIZATION, "").startsWith("Basic ");
        }

        @Override
        public void appendAuthHeaders(final HttpHeaders responseHeaders) {
            responseHeaders.add(HttpHeaderNames.WWW_AUTHENTICATE, "Basic");
        }

        @Override
        public ISecurityDialog createSecurityDialog() {
            // Every dialog is this same object, so authentication state is shared by all dialogs
            // of one factory.
            return this;
        }

        @Override
        public IAuthSchemeSpec getAuthSchemeSpec() {
            return this;
        }

        @Override
        public boolean isAuthenticated() {
            return this.authenticated;
        }

        @Override
        public boolean authenticate(final HttpRequest httpRequest, final ContentNegotiationContext cnc) {
            // Each call overwrites the state, so a later request without Basic credentials makes
            // it false again.
            this.authenticated = canHandle(httpRequest.headers());
            return this.authenticated;
        }

        @Override
        public SecurityEnvironment getSecurityEnvironment() {
            // Throws the same stored exception each time until authenticated.
            if (!this.authenticated) {
                throw this.notAuthenticated;
            }
            return this.environment;
        }

        @Override
        public FullHttpResponse getUnauthorizedResponse() {
            return this.unauthorized;
        }

        @Override
        public void release() {
            this.released = true;
        }

        @Override
        public String getName() {
            return "Basic";
        }

        @Override
        public String getRealm() {
            return "test";
        }

        @Override
        public int getOrder() {
            // A distinctive order, so the forwarded value can be told apart from a default.
            return 7;
        }
    }

    @Test
    void callsReachTheAdaptee() {
        final BasicScheme adaptee = new BasicScheme();
        final LoggingSecurityDialogFactory factory = new LoggingSecurityDialogFactory(adaptee);
        final HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        request.headers().set(HttpHeaderNames.AUTHORIZATION, "Basic dTpw");
        assertTrue(factory.canHandle(request.headers()));
        assertFalse(factory.canHandle(new DefaultHttpHeaders()));
        final HttpHeaders responseHeaders = new DefaultHttpHeaders();
        factory.appendAuthHeaders(responseHeaders);
        assertEquals("Basic", responseHeaders.get(HttpHeaderNames.WWW_AUTHENTICATE));

        final IAuthSchemeSpec spec = factory.getAuthSchemeSpec();
        // The spec is a wrapper object, yet its name, realm and order come from the adaptee.
        assertNotSame(adaptee, spec);
        assertEquals("Basic test 7", spec.getName() + " " + spec.getRealm() + " " + spec.getOrder());

        final ISecurityDialog dialog = factory.createSecurityDialog();
        // The dialog is wrapped too, and starts out unauthenticated because the adaptee does.
        assertNotSame(adaptee, dialog);
        assertFalse(dialog.isAuthenticated());
        // The adaptee's exception passes through the wrapper as the same object.
        assertSame(adaptee.notAuthenticated, assertThrows(IllegalStateException.class, dialog::getSecurityEnvironment));
        assertTrue(dialog.authenticate(request, new ContentNegotiationContext()));
        assertTrue(dialog.isAuthenticated());
        assertSame(adaptee.environment, dialog.getSecurityEnvironment());
        // Unlike the factory's spec, the dialog's spec comes back as the adaptee itself.
        assertSame(adaptee, dialog.getAuthSchemeSpec());
        assertSame(adaptee.unauthorized, dialog.getUnauthorizedResponse());
        dialog.release();
        assertTrue(adaptee.released);
    }

    @Test
    void headersToStringMasksCredentials() {
        final HttpHeaders headers = new DefaultHttpHeaders().add("Host", "a").add("Authorization", "Basic dTpw")
            .add("Proxy-Authorization", "Basic cDpx");
        // Both credential headers show "***", the other values are printed as they are, and
        // entries keep their order, separated by "; " inside braces.
        assertEquals("{Host=a; Authorization=***; Proxy-Authorization=***}",
            LoggingSecurityDialogFactory.headersToString(headers));
    }
}
