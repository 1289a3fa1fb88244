/*
 * Stores chunk bytes in a temporary file through a FileChannel and, once the content is complete,
 * maps the file read-only to hand it out as one buffer. A static set lists every backing file not
 * yet released; a shutdown hook deletes whatever is still listed. create(InMemoryChunkStorage)
 * moves an unfinished in-memory storage into a new file storage and releases the source in every
 * case. File access runs inside doPrivileged blocks, and finalize calls release as a fallback.
 */
package com.e1c.chassis.http.utils;

import com.e1c.chassis.gears.base.GearsPreconditions;

import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FileChunkStorage
    extends ChunkStorage {

  /**
   * Logs under the builder's class name rather than this class's.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFullHttpMessageBuilder.class);

  static {
    // The hook reads the set declared below only when it runs at shutdown, by which time that
    // field has been initialized.
    Runtime.getRuntime().addShutdownHook(new Thread("file-chunk-storage-clean-hook") {
      @Override
      public void run() {

        for (final Path path : REQUESTS_BACKING_FILES) {
          AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {

              path.toFile().delete();
              return null;
            }
          });
        }
      }
    });
  }

  /**
   * A concurrent set, so creation and release on any thread and the hook's iteration don't
   * interfere.
   */
  private static final Set<Path> REQUESTS_BACKING_FILES = Collections.newSetFromMap(new ConcurrentHashMap<Path,
      Boolean>());

  private Path path;

  private RandomAccessFile file;

  private FileChannel channel;

  private MappedByteBuffer mappedByteBuffer;

  /**
   * Stays true until some readable bytes are written; getBufferInternal then skips mapping.
   */
  private boolean empty;


  static FileChunkStorage create(final InMemoryChunkStorage inMemoryChunkStorage) {

    // Only an unfinished, unescaped, unreleased storage may be moved, since its bytes are still
    // owned here.
    GearsPreconditions.checkArgument(!inMemoryChunkStorage.isLastChunkStored() && !inMemoryChunkStorage.isEscaped() &&
        !inMemoryChunkStorage.isReleased(), "Can't create chink storage on the basis of complete, escaped or "
        + "released chunk storage");

    FileChunkStorage fileChunkStorage = null;
    try {
      fileChunkStorage = FileChunkStorage.create();
      // The copy goes through add(ByteBuffer), so the in-memory byte count carries over into this
      // storage's total.
      fileChunkStorage.add(inMemoryChunkStorage.getBufferWithOutControl());
      return fileChunkStorage;
    } catch (final Exception cause) {
      // A file storage that could not be filled is released at once, closing and deleting its file.
      if (fileChunkStorage != null) {
        // Release closes the handles and deletes the partly filled file.
        fileChunkStorage.release();
      }
      throw new IllegalStateException("Failed to create new file chunk storage and populate it with given buffer " +
          "contents", cause);
    } finally {
      // The in-memory source is released whether or not the copy succeeded.
      inMemoryChunkStorage.release();
    }
  }

  static FileChunkStorage create() {

    return AccessController.doPrivileged(new PrivilegedAction<FileChunkStorage>() {
      @Override
      public FileChunkStorage run() {
        Path path = null;
        RandomAccessFile file = null;
        FileChannel channel = null;
        try {
          // The file is registered right after creation so the shutdown hook covers it even before
          // it is opened.
          path = Files.createTempFile("chunks", "b");
          REQUESTS_BACKING_FILES.add(path);
          file = new RandomAccessFile(path.toFile(), "rw");
          channel = file.getChannel();
          return new FileChunkStorage(path, file, channel);
        } catch (final Exception cause) {
          // If createTempFile itself failed, path is still null and there is nothing to delete.
          if (path != null) {
            path.toFile().delete();
          }
          throw new IllegalStateException("Failed o create chunk storage", cause);
        }
      }
    });
  }

  private FileChunkStorage(final Path path, final RandomAccessFile file, final FileChannel channel) {

    this.path = path;
    this.channel = channel;
    this.file = file;
    empty = true;
  }

  @Override
  void addInternal(final HttpContent chunk)
      throws IOException {

    if (chunk.content().isReadable()) {
      // nioBuffer leaves the chunk's reader index unchanged.
      channel.write(chunk.content().nioBuffer());
      empty = false;
    }
    // The last chunk closes the write handles; getBufferInternal later reopens the file read-only.
    if (chunk instanceof LastHttpContent) {
      channel.close();
      file.close();
    }
  }

  @Override
  void addInternal(final ByteBuffer buffer)
      throws IOException {

    if (buffer.hasRemaining()) {
      channel.write(buffer);
      empty = false;
    }
  }

  @Override
  ByteBuffer getBufferInternal() {

    // An empty buffer is not marked escaped by the caller, so the storage stays releasable.
    if (empty) {
      return ByteBuffer.allocate(0);
    }

    try {
      // Replaces the closed write handles, so releaseInternal later closes these read handles.
      file = AccessController.doPrivileged(new PrivilegedExceptionAction<RandomAccessFile>() {
        @Override
        public RandomAccessFile run()
            throws FileNotFoundException {

          return new RandomAccessFile(path.toFile(), "r");
        }
      });
      channel = file.getChannel();
      // Maps the whole file; for example, 6 MiB written gives a 6291456-byte buffer.
      mappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
      return mappedByteBuffer;
    } catch (IOException e) {
      throw new IllegalStateException("Failed to append chunk", e);
    } catch (PrivilegedActionException e) {
      throw new IllegalStateException("Failed to append chunk", e.getCause());
    }
  }

  Path getPath() {

    return path;
  }

  /**
   * Each step catches its own failure and logs it, so a failed close still lets the file be
   * deleted and unregistered.
   */
  @Override
  void releaseInternal() {

    super.releaseInternal();
    mappedByteBuffer = null;

    try {
      channel.close();
    } catch (Exception e) {
      LOGGER.warn(IMessagesList.Messages.failedToCloseChannel(), e);
    }

    try {
      file.close();
    } catch (Exception e) {
      LOGGER.warn(IMessagesList.Messages.failedToCloseFile(), e);
    }

    try {
      AccessController.doPrivileged(new PrivilegedAction<Void>() {
        @Override
        public Void run() {

          if (path.toFile().exists() && !path.toFile().delete()) {
            LOGGER.warn(IMessagesList.Messages.failedToDeleteChunkStorageFile(path
                .toAbsolutePath()
                .toString()
            ));
          }
          return null;
        }
      });
    } catch (Exception e) {
      LOGGER.warn(IMessagesList.Messages.failedToDeleteChunkStorageFile(), e);
    }

    // The path is dropped from the set even when deletion failed.
    REQUESTS_BACKING_FILES.remove(path);
  }

  boolean isEmpty() {

    return empty;
  }

  /**
   * Fallback for an unreleased storage; release does nothing once the storage has been released.
   */
  @Override
  protected void finalize()
      throws Throwable {

    try {
      this.release();
    } finally {
      super.finalize();
    }
  }
}
