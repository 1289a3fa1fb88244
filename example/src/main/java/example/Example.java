/*
 * Runs the library the way a server handler would, on an embedded Netty channel. The channel first
 * gets a content negotiation context and a server environment, because the error-response call
 * later reads both from it. Then it assembles a chunked POST into one full request, builds a 404
 * through the environment's customizer, reads the effective host and port behind a proxy, sends a
 * few calls through a logging wrapper of a security factory, and logs a failed future. Each
 * message is released after printing, and the channel is finished at the end.
 */
package example;

import com.e1c.chassis.http.ContentNegotiationContext;
import com.e1c.chassis.http.IAuthSchemeSpec;
import com.e1c.chassis.http.ISecurityDialog;
import com.e1c.chassis.http.ISecurityDialogFactory;
import com.e1c.chassis.http.NettyHttpServerEnvironment;
import com.e1c.chassis.http.utils.FailureLoggingListener;
import com.e1c.chassis.http.utils.FullHttpRequestBuilder;
import com.e1c.chassis.http.utils.HttpResponses;
import com.e1c.chassis.http.utils.XForwardedUtils;
import com.e1c.chassis.http.utils.security.LoggingSecurityDialogFactory;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Uses the library as a server's handler would, on an embedded channel.
 */
public final class Example {

    private Example() {
    }

    /**
     * Runs the example.
     *
     * @param args not used
     */
    public static void main(final String[] args) {
        // The do-nothing inbound handler gives the pipeline one handler, so firstContext() has a
        // context to return for the error-response call below.
        final EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        final ChannelHandlerContext ctx = channel.pipeline().firstContext();
        // What the server attaches to each channel.
        ContentNegotiationContext.set(channel, new ContentNegotiationContext());
        // The first argument is the TLS flag, as in HttpResponsesTest.context. The customizer
        // answers with a plain-text body holding the message and the request target it was given.
        // HttpResponsesTest shows that for an HTTP/1.1 request this target is rebuilt as an
        // absolute URI from the Host header and the path.
        NettyHttpServerEnvironment.set(channel, new NettyHttpServerEnvironment(false,
            (status, message, cause, endpoint, requestTarget, cnc) ->
                HttpResponses.plainText(status, "Sorry: " + message + " (" + requestTarget + ")")));

        final HttpRequest head = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/upload");
        // FullHttpMessageBuilderTest shows the builder drops a chunked Transfer-Encoding and sets
        // Content-Length to the body size. Here that is 13 + 12 = 25 bytes.
        head.headers().set(HttpHeaderNames.HOST, "localhost:8080").set(HttpHeaderNames.TRANSFER_ENCODING, "chunked");
        try (FullHttpRequestBuilder builder = new FullHttpRequestBuilder(head)) {
            // An 8-byte limit is below the 25-byte body, so, as in
            // largeBodyGoesToFileDeletedWhenAllReleased, the body moves into file-backed storage.
            // That file is deleted only once the builder is closed and every message that shares
            // it has been released.
            builder.setInMemoryStoreLimitBytes(8);
            builder.append(new DefaultHttpContent(Unpooled.copiedBuffer("first chunk, ", StandardCharsets.UTF_8)))
                .append(new DefaultLastHttpContent(Unpooled.copiedBuffer("second chunk", StandardCharsets.UTF_8)));
            // build() is legal only after the last content has been appended; before that it
            // throws IllegalStateException, as misuseIsRefused shows.
            final FullHttpRequest request = builder.build();
            System.out.println("Assembled request headers: " + request.headers().entries());
            System.out.println("Assembled request body: " + request.content().toString(StandardCharsets.UTF_8));
            // Releasing here and closing the builder at the end of the try block are both needed
            // before the storage file goes away.
            request.release();
        }

        final HttpRequest missing = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/missing");
        missing.headers().set(HttpHeaderNames.HOST, "localhost:8080");
        // ctx must carry the content negotiation context and the environment, or the call throws
        // IllegalArgumentException. The customizer's reply is used only if it comes back non-null,
        // with the same NOT_FOUND status and without throwing; otherwise the supplier's notFound
        // response is returned.
        final FullHttpResponse error = HttpResponses.createErrorResponseViaCustomizerWithFallback(ctx, missing,
            HttpResponseStatus.NOT_FOUND, "no such page", null, () -> HttpResponses.notFound("not found"));
        System.out.println("Error response: " + error.status() + " " + error.headers().entries() + " "
            + error.content().toString(StandardCharsets.UTF_8));
        error.release();

        final HttpRequest proxied = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        // Host names the backend, but XForwardedUtilsTest shows that the forwarded host and port
        // take precedence. The 80 passed below is only the default for when no port is found.
        proxied.headers().set(HttpHeaderNames.HOST, "backend:8080")
            .set(XForwardedUtils.X_FORWARDED_HOST, "www.example.org").set(XForwardedUtils.X_FORWARDED_PORT, "443");
        System.out.println("Effective host and port: " + XForwardedUtils.parseEffectiveHost(proxied) + " "
            + XForwardedUtils.parseEffectivePort(proxied, 80));

        // The wrapper logs each call and passes it on to BasicFactory. Its test shows
        // Authorization values are masked when headers are printed.
        final LoggingSecurityDialogFactory factory = new LoggingSecurityDialogFactory(new BasicFactory());
        final HttpHeaders headers = new DefaultHttpHeaders().set(HttpHeaderNames.AUTHORIZATION, "Basic dXNlcjpwYXNz");
        factory.canHandle(headers);
        factory.appendAuthHeaders(new DefaultHttpHeaders());
        factory.getAuthSchemeSpec().getName();

        // The future is already failed, so Netty runs the listener as soon as it is added. The
        // listener logs the message and the cause at DEBUG.
        channel.newFailedFuture(new IOException("connection reset"))
            .addListener(FailureLoggingListener.create(LoggerFactory.getLogger(Example.class), Level.DEBUG,
                "Write failed"));
        // Closes the channel and releases any messages still queued in it.
        channel.finishAndReleaseAll();
    }

    /**
     * A small factory of the Basic scheme that only answers about headers.
     */
    private static final class BasicFactory implements ISecurityDialogFactory, IAuthSchemeSpec {
        @Override
        public boolean canHandle(final HttpHeaders headers) {
            // The "" default turns a missing header into false instead of a null. The prefix match
            // is case-sensitive and needs the trailing space.
            return headers.get(HttpHeaderNames.AUTHORIZATION, "").startsWith("Basic ");
        }

        @Override
        public void appendAuthHeaders(final HttpHeaders responseHeaders) {
            // The realm in the challenge matches getRealm().
            responseHeaders.add(HttpHeaderNames.WWW_AUTHENTICATE, "Basic realm=\"example\"");
        }

        @Override
        public ISecurityDialog createSecurityDialog() {
            // The example never creates a dialog; it only calls canHandle, appendAuthHeaders and
            // getAuthSchemeSpec.
            throw new UnsupportedOperationException("This example makes no dialogs.");
        }

        @Override
        public IAuthSchemeSpec getAuthSchemeSpec() {
            // The factory is its own scheme spec. The wrapper still hands out a different object
            // for it, as LoggingSecurityDialogFactoryTest checks with assertNotSame.
            return this;
        }

        @Override
        public String getName() {
            return "Basic";
        }

        @Override
        public String getRealm() {
            return "example";
        }

        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public String toString() {
            return "BasicFactory";
        }
    }
}
