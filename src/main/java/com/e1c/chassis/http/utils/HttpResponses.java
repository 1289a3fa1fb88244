package com.e1c.chassis.http.utils;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.http.ContentNegotiationContext;
import com.e1c.chassis.http.HttpEndpoint;
import com.e1c.chassis.http.NettyHttpServerEnvironment;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpStatusClass;
import io.netty.handler.codec.http.HttpVersion;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to create {@link FullHttpResponse} instances.
 */
public final class HttpResponses {
    /**
     * Logs only at debug for URI restoration failures and at warn for customizer failures, so
     * error response creation itself never fails because of logging.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpResponses.class);

    /**
     * Plain text UTF-8 content type.
     */
    private static final String PLAIN_TEXT_UTF8_CONTENT_TYPE = "text/plain; charset=UTF-8";

    /**
     * 508 Loop Detected response status.
     */
    public static final HttpResponseStatus LOOP_DETECTED = new HttpResponseStatus(508, "Loop Detected");

    /**
     * Returns a plain text HTTP/1.1 response with the given status.
     *
     * @param status  response status
     * @param content message
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse plainText(final HttpResponseStatus status, @Nullable final String content) {
        // Defaults to HTTP/1.1; use the version overload to answer in the request's own version.
        return plainText(HttpVersion.HTTP_1_1, status, content);
    }

    /**
     * Returns a plain text response with the given version and status.
     *
     * @param httpVersion HTTP version
     * @param status      response status
     * @param content     message
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse plainText(final HttpVersion httpVersion,
            final HttpResponseStatus status,
            @Nullable final String content) {
        // Content-Length is always generated here unless the status is 1xx or 204.
        return plainText(httpVersion, status, content, false);
    }

    /**
     * Returns 100/Continue response.
     */
    public static FullHttpResponse informationalContinue() {
        // A 1xx status gets an empty body and no Content-Length header, since the private
        // plainText skips it for informational codes.
        return plainText(HttpResponseStatus.CONTINUE, null);
    }

    /**
     * Returns a 200/OK response.
     *
     * @param methods methods that will be advertised as valid methods for this URI
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse okOptions(final Set<HttpMethod> methods) {
        GearsPreconditions.checkArgument(methods != null, "Specify set of allowed methods.");
        FullHttpResponse response = plainText(HttpResponseStatus.OK, null);
        // Methods are joined without spaces, for example GET and POST give "GET,POST"; an empty
        // set gives an empty Allow value, and set order decides header order.
        String allowValue = methods.stream().map(HttpMethod::name).collect(Collectors.joining(","));
        response.headers().add(HttpHeaderNames.ALLOW, allowValue);
        return response;
    }

    /**
     * Returns a 307/Temporary Redirect response.
     *
     * @param location the redirect target location
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse temporaryRedirect(final String location) {
        // An empty location is rejected as well as null, since a 307 without a usable Location
        // cannot be followed.
        GearsPreconditions.checkArgument(location != null && !location.isEmpty(), "Specify location.");
        FullHttpResponse response = plainText(HttpResponseStatus.TEMPORARY_REDIRECT, null);
        response.headers().add(HttpHeaderNames.LOCATION, location);
        return response;
    }

    /**
     * Returns a 400/Bad Request response.
     *
     * @param content message
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse badRequest(final String content) {
        return plainText(HttpResponseStatus.BAD_REQUEST, content);
    }

    /**
     * Returns a custom 4xx / 5xx error response.
     *
     * @param status                      HTTP response status
     * @param message                     message, may be displayed to user
     * @param result                      exception {@link Throwable}
     * @param showFailureDetailsToUser    show failure details in response payload or not
     *                                    if true, then exception stack trace will be included in error responses
     * @return {@link FullHttpResponse} instance
     */
    @Nonnull
    public static FullHttpResponse customError(final HttpResponseStatus status,
            final String message,
            final Throwable result,
            final boolean showFailureDetailsToUser) {
        // Only 4xx and 5xx are accepted; a 2xx or 3xx status throws before any body is built.
        GearsPreconditions.checkArgument(status != null
                && (HttpStatusClass.CLIENT_ERROR.contains(status.code())
                    || HttpStatusClass.SERVER_ERROR.contains(status.code())),
                "HTTP status code must not be null and must be 4xx or 5xx.");
        GearsPreconditions.checkArgument(message != null, "Message must not be null");
        GearsPreconditions.checkArgument(result != null, "Failure cause must not be null");
        // The body is the message line, followed by the stack trace only when details may be shown
        // to the user.
        StringWriter wr = new StringWriter();
        try (PrintWriter pw = new PrintWriter(wr)) {
            pw.println(message);
            if (showFailureDetailsToUser) {
                // The stack trace reveals internal class names, so this branch must stay behind
                // the flag.
                result.printStackTrace(pw);
            }
        }
        // Closing the PrintWriter above flushes it, so the full text is in the StringWriter at
        // this point.
        return plainText(status, wr.toString());
    }

    /**
     * Returns 403/Access denied response.
     *
     * @param reason denial reason
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse forbidden(final String reason) {
        GearsPreconditions.checkArgument(reason != null, "Specify reason.");
        return plainText(HttpResponseStatus.FORBIDDEN, reason);
    }

    /**
     * Returns 401/Unauthorized response.
     *
     * @param reason denial reason
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse unauthorized(final String reason) {
        GearsPreconditions.checkArgument(reason != null, "Failure cause must not be null");
        return plainText(HttpResponseStatus.UNAUTHORIZED, reason);
    }

    /**
     * Returns 404/Not Found response.
     *
     * @param content message
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse notFound(final String content) {
        return plainText(HttpResponseStatus.NOT_FOUND, content);
    }

    /**
     * Returns 405/Method Not Allowed response.
     *
     * @param methods methods that would be allowed
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse methodNotAllowed(final Collection<HttpMethod> methods) {
        GearsPreconditions.checkArgument(methods != null, "Specify set of allowed methods.");
        FullHttpResponse response = plainText(HttpResponseStatus.METHOD_NOT_ALLOWED, null);
        // Same format as okOptions: names joined by a comma with no spaces, in collection
        // iteration order.
        String allowValue = methods.stream().map(HttpMethod::name).collect(Collectors.joining(","));
        response.headers().add(HttpHeaderNames.ALLOW, allowValue);
        return response;
    }

    /**
     * Returns 426 - Upgrade required response.
     *
     * @param first at least one acceptable protocol
     * @param rest additional acceptable protocols
     * @return HTTP response
     */
    public static FullHttpResponse upgradeRequired(final HttpVersion first, final HttpVersion... rest) {
        GearsPreconditions.checkArgument(first != null, "426 (Upgrade required) response must contain "
                + "Upgrade header with at least one acceptable version");
        // Versions are joined by ", ", for example HTTP/1.1 and HTTP/1.0 give "HTTP/1.1,
        // HTTP/1.0".
        StringBuilder joined = new StringBuilder(first.toString());
        // A null varargs array is treated like no extra versions, but a null element inside it
        // throws.
        if (rest != null) {
            for (HttpVersion next : rest) {
                GearsPreconditions.checkArgument(next != null, "426 (Upgrade required) response must contain "
                        + "Upgrade header with at least one acceptable version and null is not a valid one");
                joined.append(", ").append(next.toString());
            }
        }
        FullHttpResponse response = plainText(HttpResponseStatus.UPGRADE_REQUIRED, null);
        response.headers().add(HttpHeaderNames.UPGRADE, joined.toString());
        // Connection: Upgrade marks the Upgrade header as hop-by-hop, as HTTP/1.1 requires when
        // Upgrade is sent.
        response.headers().add(HttpHeaderNames.CONNECTION, HttpHeaderNames.UPGRADE);
        return response;
    }


    /**
     * Returns 500/Internal server error response.
     *
     * @param content message
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse internalServerError(final String content) {
        GearsPreconditions.checkArgument(content != null, "Failure cause must not be null");
        return plainText(HttpResponseStatus.INTERNAL_SERVER_ERROR, content);
    }

    /**
     * Returns 500/Internal server error response.
     *
     * @param message                     message, may be displayed to user
     * @param result                      exception {@link Throwable}
     * @param showFailureDetailsToUser    show failure details in response payload or not
     *                                    if true, then exception stack trace will be included in error responses
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse internalServerError(final String message,
                                                       final Throwable result,
                                                       final boolean showFailureDetailsToUser) {
        return customError(HttpResponseStatus.INTERNAL_SERVER_ERROR, message, result, showFailureDetailsToUser);
    }

    /**
     * Returns a 502/Bad Gateway response.
     *
     * @param content message
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse badGateway(@Nullable final String content) {
        return plainText(HttpResponseStatus.BAD_GATEWAY, content);
    }

    /**
     * Returns 503/Service Unavailable response.
     *
     * @param content message
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse serviceUnavailable(@Nullable final String content) {
        return plainText(HttpResponseStatus.SERVICE_UNAVAILABLE, content);
    }

    /**
     * Returns 504/Gateway timeout response.
     *
     * @param content message
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse gatewayTimeout(@Nullable final String content) {
        return plainText(HttpResponseStatus.GATEWAY_TIMEOUT, content);
    }

    /**
     * Returns 505 Http version not supported.
     *
     * @param version HTTP version from request
     * @param message explanation
     * @return {@link FullHttpResponse} instance
     */
    public static FullHttpResponse httpVersionNotSupported(final HttpVersion version, final String message) {
        GearsPreconditions.checkArgument(version != null, "Response version must be specified");
        // The response uses the request's version rather than HTTP/1.1 so an older client can
        // still parse it.
        return plainText(version, HttpResponseStatus.HTTP_VERSION_NOT_SUPPORTED, message);
    }

    /**
     * Returns 508 - Loop Detected response (webdav)
     *
     * @return HTTP response
     */
    public static FullHttpResponse loopDetected() {
        return plainText(LOOP_DETECTED, null);
    }

    /**
     * Returns stack trace of {@link Throwable} as string.
     *
     * @param t Throwable
     * @return The String
     */
    public static String getStackTraceAsString(final Throwable t) {
        GearsPreconditions.checkArgument(t != null, "Exception must non be null.");
        StringWriter wr = new StringWriter();
        try (PrintWriter pw = new PrintWriter(wr)) {
            t.printStackTrace(pw);
        }
        return wr.toString();
    }

    /**
     * Creates an error response via {@link ErrorResponseCustomizer} if it is set and if resulted response's status code
     * equals to the given one. If there is no such a match, then a response is created via given
     * {@link Supplier}.
     *
     * @param ctx                                   netty channel handler context
     * @param request                               request that led to the error (optional)
     * @param status                                http status code of the error
     * @param message                               message
     * @param result                                exception {@link Throwable} that caused the error response
     * @param fallbackErrorResponseSupplier         function to create an error response in case if user's {@link ErrorResponseCustomizer} does not
     *                                              work properly or just not set
     * @return error response created by user's {@link ErrorResponseCustomizer} or an error response created via fallback supplier
     */
    @Nonnull
    public static FullHttpResponse createErrorResponseViaCustomizerWithFallback(final ChannelHandlerContext ctx,
            @Nullable final HttpRequest request,
            final HttpResponseStatus status,
            @Nullable final String message,
            @Nullable Throwable result,
            final Supplier<FullHttpResponse> fallbackErrorResponseSupplier) {
        // The channel lookups below dereference ctx, so this check must stay before them.
        GearsPreconditions.checkArgument(ctx != null, ChannelHandlerContext.class.getSimpleName() + " must not be null.");
        final ContentNegotiationContext cnc = ContentNegotiationContext.get(ctx.channel());
        final NettyHttpServerEnvironment nse = NettyHttpServerEnvironment.get(ctx.channel());
        final HttpEndpoint endpoint = HttpEndpoint.getIfSet(ctx.channel());
        // Status is validated after the channel lookups, but before anything reads status.code()
        // again further down.
        GearsPreconditions.checkArgument(status != null
                && (HttpStatusClass.CLIENT_ERROR.contains(status.code())
                    || HttpStatusClass.SERVER_ERROR.contains(status.code())),
                "Http status code must not be null and must be 4xx or 5xx.");
        GearsPreconditions.checkArgument(cnc != null, ContentNegotiationContext.class.getSimpleName()
                + " must be assosiated with the channel.");
        GearsPreconditions.checkArgument(nse != null, NettyHttpServerEnvironment.class.getSimpleName()
                + " must be assosiated with the channel.");
        GearsPreconditions.checkArgument(fallbackErrorResponseSupplier != null, "Response supplier must not be null.");//NOPMD
        String requestTarget = null;
        if (request != null) {
            // Versions before HTTP/1.1: the request target is used as is.
            if (request.protocolVersion() != HttpVersion.HTTP_1_1 && request.protocolVersion().majorVersion() <= 1) {
                requestTarget = request.uri();
            } else {
                final boolean isTls = nse.isTlsInUse();
                final String host = request.headers().get(HttpHeaderNames.HOST);
                final String pathQueryFragment = request.uri();
                try {
                    // Throws when Host or the URI is empty; the catch below then leaves
                    // requestTarget null instead of failing the error response.
                    final URI requestTargetUri = restoreEffectiveRequestUri(isTls, host, pathQueryFragment);
                    if (requestTargetUri != null) {
                        requestTarget = requestTargetUri.toString();
                    } else {
                        // When the URI cannot be parsed, the raw parts are still passed on so the
                        // customizer can show what was received.
                        requestTarget = "(tls=" + isTls + ", HOST header=" + host + ", path/query/fragment=" + pathQueryFragment + ")";
                    }
                }
                catch (Exception ex) {
                    LOGGER.debug("Failed to restore the request uri.", ex);
                }
            }
        }
        FullHttpResponse generatedResponse = null;
        if (nse.getErrorResponseCustomizer() != null) {
            try {
                // The customizer gets the request target, which may be null, and the endpoint,
                // which may be null when none is bound to the channel.
                generatedResponse = nse.getErrorResponseCustomizer().create(status, message, result, endpoint, requestTarget, cnc);
                // A customizer response with a different status is discarded so the caller always
                // gets the status it asked for.
                if (generatedResponse != null && generatedResponse.status().code() != status.code()) {
                    LOGGER.warn(IMessagesList.Messages.errorResponseCustomizerSetWrongStatus());
                    // Releasing the rejected response frees its buffer, which would otherwise leak
                    // since nothing else holds it.
                    generatedResponse.release();
                    generatedResponse = null;
                }
            } catch (Exception ex) {
                if (result != null) {
                    // The customizer failure is attached to the original cause so it travels with
                    // that cause when it is logged.
                    result.addSuppressed(ex);
                }
                LOGGER.warn(IMessagesList.Messages.failureInErrorResponseCustomizer(), ex);
            }
        }
        if (generatedResponse == null) {
            // The fallback is called only when no customizer is set, it returned null, it set a
            // wrong status, or it threw.
            generatedResponse = fallbackErrorResponseSupplier.get();
        }
        GearsPreconditions.checkArgument(generatedResponse != null, "Developer error: "
                + "fallback error response supplier must not generate nulls.");
        // The caller takes sole ownership and releases the response once; any other count would
        // leak the buffer or release it too early.
        GearsPreconditions.checkArgument(generatedResponse.refCnt() == 1,
                "Developer error: error response reference count must be equal to 1.");
        return generatedResponse;
    }

    /**
     * Restores an effective request {@link URI} from the available information at the gateway.
     *
     * @param tls                                   connection is tls (encrypted) or not
     * @param host                                  host parameter from the HTTP/1.1+ <code>HOST</code> header
     * @param requestTargetPathBeyondAuthority      path, query and fragment parameters (the latter may be not present)
     * @return URI or null if a failure has occurred during origin form restoration
     */
    @Nullable
    public static URI restoreEffectiveRequestUri(final boolean tls,
            String host,
            String requestTargetPathBeyondAuthority) {
        GearsPreconditions.checkArgument(requestTargetPathBeyondAuthority != null && requestTargetPathBeyondAuthority.length() != 0, "requetsTarget must be specified.");
        GearsPreconditions.checkArgument(host != null && host.length() != 0, "host must be specified.");
        try {
            if (requestTargetPathBeyondAuthority.charAt(0) == '/') {
                // Origin form.
                StringBuilder uriBuilder = new StringBuilder();
                uriBuilder.append(tls ? "https://" : "http://");
                uriBuilder.append(host);
                uriBuilder.append(requestTargetPathBeyondAuthority);
                // The host is inserted as is, so a Host value with invalid characters makes the
                // URI constructor fail and null is returned.
                return new URI(uriBuilder.toString());
            } else {
                return new URI(requestTargetPathBeyondAuthority); //Absolute form.
            }
        } catch (URISyntaxException ex) {
            LOGGER.debug("Failed to restore the request uri.", ex);
        }
        return null;
    }

    private static FullHttpResponse plainText(final HttpVersion httpVersion,
                                              final HttpResponseStatus status,
                                              @Nullable final String content,
                                              final boolean suppressAutoGeneratedContentLengthHeader) {
        GearsPreconditions.checkArgument(
                httpVersion != null,
                "Response version must be specified");
        GearsPreconditions.checkArgument(
                status != null,
                "Response status must be specified");
        // Null content maps to the shared empty buffer, which needs no release, instead of
        // allocating an empty one.
        final ByteBuf buf = content != null
                ? Unpooled.copiedBuffer(content, StandardCharsets.UTF_8)
                : Unpooled.EMPTY_BUFFER;
        final FullHttpResponse response = new DefaultFullHttpResponse(httpVersion, status, buf);
        // Content-Type is set even on empty bodies and on 1xx and 204 responses.
        response.headers().add(HttpHeaderNames.CONTENT_TYPE, PLAIN_TEXT_UTF8_CONTENT_TYPE);
        // 1xx and 204 responses must not carry Content-Length, so it is only added for other
        // statuses.
        if (status.codeClass() != HttpStatusClass.INFORMATIONAL
                && status != HttpResponseStatus.NO_CONTENT
                && !suppressAutoGeneratedContentLengthHeader) {
            // The length is the UTF-8 byte count, not the character count; for example "é" is 2
            // bytes.
            response.headers().add(HttpHeaderNames.CONTENT_LENGTH, buf.readableBytes());
        }
        return response;
    }

    private HttpResponses() {
        // NOP.
    }
}
