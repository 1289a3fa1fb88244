/*
 * Tests HttpResponses, the helpers that build full responses: plain-text bodies, Allow, Location
 * and Upgrade headers, and error bodies with or without a stack trace. Most tests cover
 * createErrorResponseViaCustomizerWithFallback. It reads the content negotiation context, the
 * server environment and the endpoint from a channel context, asks the environment's customizer
 * for a response, and falls back to the given supplier whenever the customizer's answer is
 * unusable. The last test covers the helper that rebuilds the effective request URI.
 */
package com.e1c.chassis.http.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.http.ContentNegotiationContext;
import com.e1c.chassis.http.ErrorResponseCustomizer;
import com.e1c.chassis.http.HttpEndpoint;
import com.e1c.chassis.http.NettyHttpServerEnvironment;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class HttpResponsesTest {

    /**
     * A 404 with body "fallback", so a test can tell from the body alone whether the fallback was
     * chosen.
     */
    private static final Supplier<FullHttpResponse> FALLBACK = () -> HttpResponses.notFound("fallback");

    /**
     * Request targets seen by customized(), in call order.
     */
    private final List<String> targets = new ArrayList<>();

    private final HttpEndpoint endpoint = new HttpEndpoint();

    /**
     * Releases the response after reading it, so a response must not be used again after passing
     * through here.
     */
    private static String body(final FullHttpResponse response) {
        final String body = response.content().toString(StandardCharsets.UTF_8);
        response.release();
        return body;
    }

    private static HttpRequest request(final HttpVersion version, final String uri) {
        final HttpRequest request = new DefaultHttpRequest(version, HttpMethod.GET, uri);
        // "host" becomes the authority of the request target rebuilt for the customizer.
        request.headers().set(HttpHeaderNames.HOST, "host");
        return request;
    }

    /**
     * A channel context as the server prepares it: negotiation context, environment and endpoint
     * attached.
     */
    private ChannelHandlerContext context(final boolean tls, final ErrorResponseCustomizer customizer) {
        final EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        ContentNegotiationContext.set(channel, new ContentNegotiationContext());
        NettyHttpServerEnvironment.set(channel, new NettyHttpServerEnvironment(tls, customizer));
        // Attaching the field's endpoint lets customized() check that the same instance reaches
        // the customizer.
        HttpEndpoint.set(channel, this.endpoint);
        return channel.pipeline().firstContext();
    }

    /**
     * Customizer that records the target and answers with the requested status, so its response is
     * accepted.
     */
    private FullHttpResponse customized(final HttpResponseStatus status, final String message, final Throwable cause,
            final HttpEndpoint endpoint, final String requestTarget, final ContentNegotiationContext cnc) {
        assertSame(this.endpoint, endpoint);
        this.targets.add(requestTarget);
        return HttpResponses.plainText(status, "custom " + message);
    }

    @Test
    void plainTextResponses() {
        final FullHttpResponse response = HttpResponses.badRequest("é");
        assertEquals(HttpResponseStatus.BAD_REQUEST, response.status());
        assertEquals("text/plain; charset=UTF-8", response.headers().get(HttpHeaderNames.CONTENT_TYPE));
        // "é" is two bytes in UTF-8, so Content-Length counts bytes, not characters.
        assertEquals("2", response.headers().get(HttpHeaderNames.CONTENT_LENGTH));
        assertEquals("é", body(response));
        final FullHttpResponse informational = HttpResponses.informationalContinue();
        assertEquals(HttpResponseStatus.CONTINUE, informational.status());
        // A 100 Continue carries no Content-Length at all.
        assertFalse(informational.headers().contains(HttpHeaderNames.CONTENT_LENGTH));
    }

    @Test
    void headersOfResponses() {
        // LinkedHashSet keeps insertion order, so Allow is expected as "GET,POST", joined by a
        // comma with no space.
        final LinkedHashSet<HttpMethod> methods = new LinkedHashSet<>(List.of(HttpMethod.GET, HttpMethod.POST));
        assertEquals("GET,POST", HttpResponses.okOptions(methods).headers().get(HttpHeaderNames.ALLOW));
        assertEquals("GET,POST", HttpResponses.methodNotAllowed(methods).headers().get(HttpHeaderNames.ALLOW));
        assertEquals("/next", HttpResponses.temporaryRedirect("/next").headers().get(HttpHeaderNames.LOCATION));
        final FullHttpResponse upgrade = HttpResponses.upgradeRequired(HttpVersion.HTTP_1_1, HttpVersion.HTTP_1_0);
        // Upgrade versions are joined with a comma and a space, unlike Allow.
        assertEquals("HTTP/1.1, HTTP/1.0", upgrade.headers().get(HttpHeaderNames.UPGRADE));
        assertEquals("upgrade", upgrade.headers().get(HttpHeaderNames.CONNECTION));
    }

    @Test
    void errorsWithAndWithoutStackTrace() {
        final Exception cause = new IllegalStateException("broken");
        // Without a stack trace the body is just the message and a line separator; the cause does
        // not appear.
        assertEquals("oops" + System.lineSeparator(),
            body(HttpResponses.customError(HttpResponseStatus.CONFLICT, "oops", cause, false)));
        final String details = body(HttpResponses.internalServerError("oops", cause, true));
        assertTrue(details.startsWith("oops" + System.lineSeparator() + "java.lang.IllegalStateException: broken"));
        // With a trace, everything after the message must equal getStackTraceAsString(cause).
        assertEquals(HttpResponses.getStackTraceAsString(cause), details.substring(details.indexOf("java.lang")));
    }

    @Test
    void argumentChecks() {
        // A customError with a non-error status, an empty redirect location and a null first
        // argument to httpVersionNotSupported are each refused.
        assertThrows(IllegalArgumentException.class,
            () -> HttpResponses.customError(HttpResponseStatus.OK, "oops", new Exception(), false));
        assertThrows(IllegalArgumentException.class, () -> HttpResponses.temporaryRedirect(""));
        assertThrows(IllegalArgumentException.class, () -> HttpResponses.httpVersionNotSupported(null, "old"));
    }

    @Test
    void customizerAnswersWithRestoredTarget() {
        // With TLS on, an HTTP/1.1 target is rebuilt as an absolute https URI from Host and the
        // path. The HTTP/1.0 target "/old" is passed on unchanged.
        final ChannelHandlerContext ctx = context(true, this::customized);
        assertEquals("custom gone", body(HttpResponses.createErrorResponseViaCustomizerWithFallback(ctx,
            request(HttpVersion.HTTP_1_1, "/path"), HttpResponseStatus.GONE, "gone", null, FALLBACK)));
        HttpResponses.createErrorResponseViaCustomizerWithFallback(ctx, request(HttpVersion.HTTP_1_0, "/old"),
            HttpResponseStatus.GONE, "gone", null, FALLBACK).release();
        assertEquals(List.of("https://host/path", "/old"), this.targets);
    }

    @Test
    void fallbackWhenCustomizerFails() {
        final HttpResponseStatus gone = HttpResponseStatus.GONE;
        final FullHttpResponse[] wrong = new FullHttpResponse[1];
        // This customizer answers 404 to a GONE request; the status mismatch forces the fallback,
        // and the rejected response must be released.
        final ChannelHandlerContext wrongStatus = context(false, (s, m, c, e, t, n) -> {
            wrong[0] = HttpResponses.notFound("wrong");
            return wrong[0];
        });
        assertEquals("fallback", body(HttpResponses.createErrorResponseViaCustomizerWithFallback(wrongStatus, null,
            gone, "gone", null, FALLBACK)));
        assertEquals(0, wrong[0].refCnt());
        // A null answer, a missing customizer and a thrown exception all lead to the fallback as
        // well.
        assertEquals("fallback", body(HttpResponses.createErrorResponseViaCustomizerWithFallback(
            context(false, (s, m, c, e, t, n) -> null), null, gone, "gone", null, FALLBACK)));
        assertEquals("fallback", body(HttpResponses.createErrorResponseViaCustomizerWithFallback(
            context(false, null), null, gone, "gone", null, FALLBACK)));
        final IllegalStateException failure = new IllegalStateException("customizer");
        final Exception cause = new Exception("cause");
        assertEquals("fallback", body(HttpResponses.createErrorResponseViaCustomizerWithFallback(
            context(false, (s, m, c, e, t, n) -> {
                throw failure;
            }), null, gone, "gone", cause, FALLBACK)));
        // An exception thrown by the customizer is attached to the given cause as a suppressed
        // exception.
        assertSame(failure, cause.getSuppressed()[0]);
    }

    @Test
    void errorResponseRefusals() {
        // A channel without a content negotiation context is refused. Adding only that context is
        // still refused, because the environment is missing.
        final EmbeddedChannel bare = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        assertThrows(IllegalArgumentException.class, () -> HttpResponses.createErrorResponseViaCustomizerWithFallback(
            bare.pipeline().firstContext(), null, HttpResponseStatus.GONE, "gone", null, FALLBACK));
        ContentNegotiationContext.set(bare, new ContentNegotiationContext());
        assertThrows(IllegalArgumentException.class, () -> HttpResponses.createErrorResponseViaCustomizerWithFallback(
            bare.pipeline().firstContext(), null, HttpResponseStatus.GONE, "gone", null, FALLBACK));
        // A non-error status such as OK is refused even with a full context.
        assertThrows(IllegalArgumentException.class, () -> HttpResponses.createErrorResponseViaCustomizerWithFallback(
            context(false, null), null, HttpResponseStatus.OK, "ok", null, FALLBACK));
    }

    @Test
    void restoreEffectiveRequestUri() {
        // The scheme comes from the TLS flag, and Host plus the origin-form target make the URI.
        assertEquals("http://host:8080/a?b", HttpResponses.restoreEffectiveRequestUri(false, "host:8080", "/a?b")
            .toString());
        // An absolute target is kept as it is, even when its scheme disagrees with the TLS flag.
        assertEquals("http://other/a", HttpResponses.restoreEffectiveRequestUri(true, "host", "http://other/a")
            .toString());
        // A host that cannot form a URI, here one with a space, gives null instead of throwing.
        assertNull(HttpResponses.restoreEffectiveRequestUri(true, "bad host", "/a"));
    }
}
