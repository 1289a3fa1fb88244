/*
 * Tests FullHttpRequestBuilder and FullHttpResponseBuilder, which join a message head and its
 * content chunks into one full message. The tests cover how Content-Length and Transfer-Encoding
 * are rewritten, and how trailers and the decoder result are carried over. Other tests check that
 * a full message passed in is copied and the original released. When the body exceeds the
 * in-memory limit it goes to a storage file, which lives until the builder is closed and every
 * message sharing it is released. The last test checks that wrong call orders throw
 * IllegalStateException.
 */
package com.e1c.chassis.http.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FullHttpMessageBuilderTest {

  private static HttpContent chunk(final String text) {
    return new DefaultHttpContent(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
  }

  private static LastHttpContent last(final String text) {
    return new DefaultLastHttpContent(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
  }

  /**
   * Takes headers as name, value pairs; an odd count would index past the end of the array.
   */
  private static HttpRequest post(final String... headers) {
    final HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/upload");
    for (int i = 0; i < headers.length; i += 2) {
      request.headers().add(headers[i], headers[i + 1]);
    }
    return request;
  }

  /**
   * The builder is closed as the try block ends, yet the returned request stays readable, so
   * closing the builder does not invalidate what it built.
   */
  private static FullHttpRequest build(final HttpRequest head, final HttpContent... chunks) {
    try (FullHttpRequestBuilder builder = new FullHttpRequestBuilder(head)) {
      for (final HttpContent chunk : chunks) {
        builder.append(chunk);
      }
      return builder.build();
    }
  }

  @Test
  void buildsRequestFromChunks() {
    final FullHttpRequest request = build(post(), chunk("hello "), chunk("big "), last("world"));
    assertEquals(HttpMethod.POST, request.method());
    assertEquals("/upload", request.uri());
    assertEquals("hello big world", request.content().toString(StandardCharsets.UTF_8));
    // 6 + 4 + 5 = 15 bytes, taken from the body actually received.
    assertEquals("15", request.headers().get(HttpHeaderNames.CONTENT_LENGTH));
    request.release();
  }

  @Test
  void buildsResponseFromChunks() {
    try (FullHttpResponseBuilder builder = new FullHttpResponseBuilder(
        new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CREATED))) {
      final FullHttpResponse response = builder.append(chunk("{}")).append(last("\n")).build();
      assertEquals(HttpResponseStatus.CREATED, response.status());
      assertEquals("{}\n", response.content().toString(StandardCharsets.UTF_8));
      assertEquals("3", response.headers().get(HttpHeaderNames.CONTENT_LENGTH));
      response.release();
    }
  }

  @Test
  void transferEncodingAndContentLength() {
    // A plain chunked coding is removed and replaced by the body length.
    FullHttpRequest request = build(post("Transfer-Encoding", "chunked"), last("abc"));
    assertFalse(request.headers().contains(HttpHeaderNames.TRANSFER_ENCODING));
    assertEquals("3", request.headers().get(HttpHeaderNames.CONTENT_LENGTH));
    request.release();

    // Another coding is kept, with chunked appended after it, and the given Content-Length is
    // removed.
    request = build(post("Transfer-Encoding", "gzip", "Content-Length", "3"), last("abc"));
    assertEquals("gzip,chunked", request.headers().get(HttpHeaderNames.TRANSFER_ENCODING));
    assertFalse(request.headers().contains(HttpHeaderNames.CONTENT_LENGTH));
    request.release();

    // A Content-Length already present is kept even when the body is empty.
    request = build(post("Content-Length", "42"), LastHttpContent.EMPTY_LAST_CONTENT);
    assertEquals("42", request.headers().get(HttpHeaderNames.CONTENT_LENGTH));
    request.release();
  }

  @Test
  void trailersDecoderResultAndEmptyBody() {
    final HttpRequest head = post();
    // A decoding failure on the head must survive into the built message.
    head.setDecoderResult(DecoderResult.failure(new IllegalArgumentException("bad header")));
    final LastHttpContent last = new DefaultLastHttpContent();
    // Trailer headers of the last chunk are expected among the built message's headers.
    last.trailingHeaders().add("X-Checksum", "abc");
    final FullHttpRequest request = build(head, last);
    assertEquals("abc", request.headers().get("X-Checksum"));
    assertTrue(request.decoderResult().isFailure());
    assertEquals(0, request.content().readableBytes());
    // An empty body still gets Content-Length "0".
    assertEquals("0", request.headers().get(HttpHeaderNames.CONTENT_LENGTH));
    request.release();
  }

  @Test
  void fullMessageIsCopied() {
    final FullHttpRequest original = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.PUT, "/x",
        Unpooled.copiedBuffer("body", StandardCharsets.UTF_8));
    // Given an already full message, the builder reports isFull() and needs no appends before
    // build.
    final FullHttpRequestBuilder builder = new FullHttpRequestBuilder(original);
    assertTrue(builder.isFull());
    final FullHttpRequest copy = builder.build();
    builder.close();
    assertNotSame(original, copy);
    // The copy takes over the body, and the original's reference count drops to zero.
    assertEquals(0, original.refCnt());
    assertEquals("body", copy.content().toString(StandardCharsets.UTF_8));
    copy.release();
  }

  @Test
  void largeBodyGoesToFileDeletedWhenAllReleased() {
    final FullHttpRequestBuilder builder = new FullHttpRequestBuilder(post());
    // A 4-byte limit is below the 11-byte body, so the storage must be file-backed; its path is
    // read before build so deletion can be checked later.
    builder.setInMemoryStoreLimitBytes(4);
    builder.append(chunk("hello ")).append(last("world"));
    final Path path = assertInstanceOf(FileChunkStorage.class, builder.getChunkStorage()).getPath();
    final FullHttpRequest request = builder.build();
    assertEquals("hello world", request.content().toString(StandardCharsets.UTF_8));
    // The copy, the duplicate with its extra retain, and the request all keep the file. It is
    // expected to vanish only after the last of them is released.
    final FullHttpRequest copy = request.copy();
    final FullHttpRequest duplicate = request.duplicate();
    duplicate.retain();

    builder.close();
    request.release();
    assertEquals("hello world", duplicate.content().toString(StandardCharsets.UTF_8));
    duplicate.release();
    assertTrue(Files.exists(path));
    copy.release();
    assertFalse(Files.exists(path));
  }

  @Test
  void retainedMessageKeepsFileUntilReleased() {
    final FullHttpRequestBuilder builder = new FullHttpRequestBuilder(post());
    // Zero is an allowed limit, and it sends even a one-byte body to a file; only negatives are
    // refused.
    builder.setInMemoryStoreLimitBytes(0);
    builder.append(chunk("a")).append(last("b"));
    final Path path = ((FileChunkStorage) builder.getChunkStorage()).getPath();
    final FullHttpRequest request = builder.build();
    builder.close();
    // The extra retain keeps the file alive after the first release; touch only adds a leak hint.
    final FullHttpRequest retained = ReferenceCountUtil.retain(request).touch("kept");
    request.release();
    assertTrue(Files.exists(path));
    retained.release();
    assertFalse(Files.exists(path));
  }

  @Test
  void misuseIsRefused() {
    final FullHttpRequestBuilder builder = new FullHttpRequestBuilder(post());
    assertThrows(IllegalArgumentException.class, () -> builder.setInMemoryStoreLimitBytes(-1));
    assertThrows(IllegalStateException.class, builder::build);
    builder.append(chunk("a"));
    assertThrows(IllegalStateException.class, builder::build);
    builder.append(last("b"));
    assertThrows(IllegalStateException.class, () -> builder.append(last("c")));
    builder.close();
    assertThrows(IllegalStateException.class, () -> builder.append(chunk("d")));
  }
}
