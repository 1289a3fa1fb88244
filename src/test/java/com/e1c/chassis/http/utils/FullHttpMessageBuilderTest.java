package com.e1c.chassis.http.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FullHttpMessageBuilderTest {

  @Test
  void buildsRequestFromChunks() {
    try (FullHttpRequestBuilder builder = new FullHttpRequestBuilder(
        new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/upload"))) {
      builder.append(new DefaultHttpContent(Unpooled.copiedBuffer("hello ", StandardCharsets.UTF_8)))
          .append(new DefaultLastHttpContent(Unpooled.copiedBuffer("world", StandardCharsets.UTF_8)));
      final FullHttpRequest request = builder.build();
      assertEquals("hello world", request.content().toString(StandardCharsets.UTF_8));
      assertEquals("11", request.headers().get(HttpHeaderNames.CONTENT_LENGTH));
      request.release();
    }
  }
}
