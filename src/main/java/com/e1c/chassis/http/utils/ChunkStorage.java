/*
 * Keeps a running byte count, a last-chunk flag and the trailing headers for a stream of HTTP
 * content chunks, while subclasses hold the bytes themselves through addInternal and
 * getBufferInternal. Callers add chunks until a LastHttpContent arrives, and only then does
 * getBuffer hand out the whole content. Handing out a non-empty buffer marks the storage escaped,
 * which releaseIfNotEscaped honors. release runs releaseInternal at most once after it succeeds.
 */
package com.e1c.chassis.http.utils;

import com.e1c.chassis.gears.base.GearsPreconditions;

import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.IOException;
import java.nio.ByteBuffer;

abstract class ChunkStorage {

  private boolean lastChunkStored;

  private int storedBytes;

  private boolean escaped;

  private boolean released;

  private HttpHeaders trailingHeaders;

  static InMemoryChunkStorage createInMemory() {

    return InMemoryChunkStorage.create();
  }

  static FileChunkStorage createOffHeap() {

    return FileChunkStorage.create();
  }

  static FileChunkStorage createOffHeap(final InMemoryChunkStorage chunkStorage) {

    return FileChunkStorage.create(chunkStorage);
  }

  final int getStoredBytes() {

    return this.storedBytes;
  }

  /**
   * Добавляет чанк в хранилище. Использование метода из нескольких потоков одновременно не допускается.
   */
  final void add(final HttpContent chunk) {

    GearsPreconditions.checkState(!this.isLastChunkStored(), "Can't add chunk – last chunk already stored");

    try {
      // Empty chunks skip the overflow check, since adding zero would fail its strict comparison.
      if (chunk.content().isReadable()) {
        // An int sum past Integer.MAX_VALUE wraps negative, so the new total is not greater than
        // the old one. For example, 2147483000 stored plus 1000 more wraps to -2147483296 and the
        // check fails.
        GearsPreconditions.checkState(this.storedBytes + chunk.content().readableBytes() > this.storedBytes,
            "Too much bytes: cant read more then " + Integer.MAX_VALUE);
        this.storedBytes += chunk.content().readableBytes();
      }
      this.addInternal(chunk);
      // Once the flag is set, the check at the top makes any further add fail.
      if (chunk instanceof LastHttpContent) {
        this.trailingHeaders = ((LastHttpContent) chunk).trailingHeaders();
        this.lastChunkStored = true;
      }
    } catch (final IOException e) {
      throw new IllegalArgumentException("Failed to add chunk");
    }
  }

  /**
   * Takes a raw buffer and never sets the last-chunk flag, so it only moves bytes, as when
   * FileChunkStorage copies unfinished in-memory contents.
   */
  final void add(final ByteBuffer buffer) {

    GearsPreconditions.checkState(!this.isLastChunkStored(), "Can't add chunk – last chunk already stored");

    try {

      if (buffer.hasRemaining()) {
        GearsPreconditions.checkState(this.storedBytes + buffer.remaining() > this.storedBytes,
            "Too much bytes: cant read more then " + Integer.MAX_VALUE);
        this.storedBytes += buffer.remaining();
      }

      this.addInternal(buffer);
    } catch (final IOException e) {
      throw new IllegalArgumentException("Failed to add chunk");
    }
  }

  abstract void addInternal(HttpContent chunk)
      throws IOException;

  abstract void addInternal(final ByteBuffer buffer)
      throws IOException;

  final ByteBuffer getBuffer() {

    GearsPreconditions.checkState(this.isLastChunkStored(), "Can't map buffer – the last chunk was not passed yet");

    return this.getBufferWithOutControl();
  }

  /**
   * Skips the last-chunk check; an empty buffer leaves the escaped flag unset.
   */
  final ByteBuffer getBufferWithOutControl() {

    final ByteBuffer buffer = this.getBufferInternal();
    if (buffer.hasRemaining()) {
      this.markEscaped();
    }
    return buffer;
  }

  abstract ByteBuffer getBufferInternal();

  final boolean isLastChunkStored() {

    return this.lastChunkStored;
  }

  final HttpHeaders getTrailingHeaders() {

    GearsPreconditions.checkState(this.lastChunkStored, "Can't give the last chunk – the last chunk was not passed yet");

    return this.trailingHeaders;
  }

  final boolean isEscaped() {

    return this.escaped;
  }

  final boolean isReleased() {

    return this.released;
  }

  /**
   * A storage that has handed out a non-empty buffer stays alive, since that buffer may still be
   * read.
   */
  final void releaseIfNotEscaped() {

    if (this.escaped) {
      return;
    }

    this.release();
  }

  final void release() {

    if (this.released) {
      return;
    }

    // The released flag is set only after releaseInternal returns, so a call that throws leaves
    // the storage open to another release.
    this.releaseInternal();
    this.released = true;
  }

  /**
   * Subclasses that override this call super so the trailing headers are dropped too.
   */
  void releaseInternal() {

    this.trailingHeaders = null;
  }

  private void markEscaped() {

    this.escaped = true;
  }
}
