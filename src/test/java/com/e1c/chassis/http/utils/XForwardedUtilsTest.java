/*
 * Tests XForwardedUtils, which works out the host and port a client used, from the forwarding
 * headers, the absolute request URI or Host, in that order of precedence. It also checks when they
 * count as parseable, how X-Forwarded-For grows, and how X-Forwarded headers are detected
 * regardless of case.
 */
package com.e1c.chassis.http.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import org.junit.jupiter.api.Test;

class XForwardedUtilsTest {

    private static HttpRequest request(final String uri, final String... headers) {
        final HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri);
        for (int i = 0; i < headers.length; i += 2) {
            request.headers().add(headers[i], headers[i + 1]);
        }
        return request;
    }

    /**
     * 80 is the default the parser falls back on when no source supplies a port.
     */
    private static void assertHostAndPort(final String host, final int port, final HttpRequest request) {
        assertEquals(host, XForwardedUtils.parseEffectiveHost(request));
        assertEquals(port, XForwardedUtils.parseEffectivePort(request, 80));
    }

    @Test
    void forwardedHostAndPortWin() {
        // The forwarded headers win over both the URI authority and Host.
        assertHostAndPort("www.example.org", 443, request("http://backend:9000/", "Host", "backend:9000",
            "X-Forwarded-Host", "www.example.org", "X-Forwarded-Port", "443"));
    }

    @Test
    void sourcesOfHostAndPort() {
        // X-Forwarded-Host without X-Forwarded-Port gives the default 80, not Host's 9000.
        assertHostAndPort("www.example.org", 80, request("/", "Host", "backend:9000",
            "X-Forwarded-Host", "www.example.org"));
        // An absolute URI's authority beats the Host header.
        assertHostAndPort("origin.example", 9000, request("http://origin.example:9000/a", "Host", "backend:1"));
        // User info is stripped from the URI authority, and in the next case from Host too.
        assertHostAndPort("origin.example", 8443, request("https://user:pw@origin.example:8443/a"));
        assertHostAndPort("backend", 81, request("/a", "Host", "user@backend:81"));
    }

    @Test
    void authorityEndsAtPathQueryOrFragment() {
        // The authority ends at '?' or '#' even without a path, so the query and fragment never
        // reach the host.
        assertHostAndPort("origin.example", 9000, request("http://origin.example:9000?next=/home"));
        assertHostAndPort("origin.example", 80, request("http://origin.example#/top"));
    }

    @Test
    void bracketedIpv6Host() {
        // IPv6 hosts keep their brackets, and the port is read only after the closing bracket.
        assertHostAndPort("[::1]", 8080, request("/", "Host", "[::1]:8080"));
        assertHostAndPort("[2001:db8::7]", 80, request("/", "Host", "[2001:db8::7]"));
    }

    @Test
    void notParseable() {
        // No Host and no authority, port 0 and an empty port are not parseable; a host without a
        // port is.
        assertFalse(XForwardedUtils.isHostAndPortParseable(request("/")));
        assertFalse(XForwardedUtils.isHostAndPortParseable(request("/", "Host", "backend:0")));
        assertFalse(XForwardedUtils.isHostAndPortParseable(request("/", "Host", "backend:")));
        assertTrue(XForwardedUtils.isHostAndPortParseable(request("/", "Host", "backend")));
    }

    @Test
    void forwardedForAndDetection() {
        final HttpRequest request = request("/");
        assertFalse(XForwardedUtils.containsXForwarded(request));
        // Each call appends one address, joined by a comma without a space.
        XForwardedUtils.addToXForwardedFor(request, "a");
        XForwardedUtils.addToXForwardedFor(request, "b");
        assertEquals("a,b", request.headers().get("X-Forwarded-For"));
        // Header names match regardless of case.
        assertTrue(XForwardedUtils.containsXForwarded(request("/", "X-FORWARDED-Proto", "https")));
    }
}
