/*
 * Accumulates body bytes in a growable in-memory byte stream. Chunk contents and NIO buffers are
 * appended in the order the calls arrive. getBufferInternal returns a copy wrapped as a
 * ByteBuffer. Adds and reads must come before releaseInternal, which drops the stream.
 */
package com.e1c.chassis.http.utils;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * In-memory chunk storage implementation.
 */
class InMemoryChunkStorage extends ChunkStorage {
    /**
     * This is only the starting capacity; ByteArrayOutputStream grows past it as bytes arrive.
     */
    private static final int INITIAL_BUFFER_SIZE = 20 * 1024; // 20KiB

    private ByteArrayOutputStream requestBytes = new ByteArrayOutputStream(INITIAL_BUFFER_SIZE);

    /**
     * Create in-memory chunk storage.
     *
     * @return newly built instance
     */
    public static InMemoryChunkStorage create() {
        return new InMemoryChunkStorage();
    }

    @Override
    void addInternal(final HttpContent chunk) throws IOException {
        final ByteBuf content = chunk.content();
        if (content.isReadable()) {
            // readBytes advances the chunk's readerIndex, so the chunk's bytes are consumed by
            // this call.
            content.readBytes(requestBytes, content.readableBytes());
        }
    }

    @Override
    void addInternal(final ByteBuffer bufferToAdd) throws IOException {
        while (bufferToAdd.hasRemaining()) {
            // This copies one byte at a time and leaves the buffer's position at its limit.
            requestBytes.write(bufferToAdd.get());
        }
    }

    @Override
    void releaseInternal() {
        super.releaseInternal();
        requestBytes = null;
    }

    @Override
    ByteBuffer getBufferInternal() {
        // toByteArray takes a snapshot, so later adds do not change a buffer that has already been
        // returned.
        return ByteBuffer.wrap(requestBytes.toByteArray());
    }
}
