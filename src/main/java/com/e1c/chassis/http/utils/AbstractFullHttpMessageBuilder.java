package com.e1c.chassis.http.utils;

import com.e1c.chassis.gears.base.GearsPreconditions;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.util.ReferenceCountUtil;

import java.io.Closeable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Абстрактный билдер полной HTTP сущности из исходного сообщения и блоков контента.
 * Контент накапливается в памяти, а после превышения лимита переносится в файл.
 *
 * @param <M> общий предок полной и неполной сущности, в том числе и создаваемой
 *            сущности.
 * @param <F> полная сущность сетевого обмена, которую этот билдер формирует.
 * @param <B> тип билдера, определяет методы цепочки.
 */
@SuppressWarnings("WeakerAccess")
public abstract class AbstractFullHttpMessageBuilder<M extends HttpMessage, F extends FullHttpMessage, B extends AbstractFullHttpMessageBuilder<M, F, B>>
    implements Closeable {

  /**
   * Target logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFullHttpMessageBuilder.class);

  /**
   * Дефолтный лимит хранения в памяти перед переходом на диск.
   */
  private static final int DEFAULT_INMEMORY_STORE_LIMIT_BYTES = 5 * 1024 * 1024;

  /**
   * Лимит хранения в памяти перед переходом на диск.
   */
  private int inMemoryStoreLimitBytes = DEFAULT_INMEMORY_STORE_LIMIT_BYTES;

  /**
   * Исходная HTTP сущность.
   */
  private final M message;
  /**
   * Тип полной сущности, которую мы можем принять.
   */
  private final Class<F> fullHttpMessageClass;
  /**
   * Used to cast this to the chained builder type without an unchecked cast.
   */
  private final Class<B> builderClass;

  /**
   * Счетчик живых собранных экземпляров, включая сам билдер.
   */
  private final AtomicInteger builtInstanceCounter = new AtomicInteger(1);
  /**
   * Ресурс освобожден.
   */
  private boolean released;
  /**
   * Хранилище полученных чанков.
   */
  private ChunkStorage chunkStorage;

  /**
   * Проверка, что класс сообщения согласован с классом полной сущности.
   * Несоответствие вызовет исключение.
   *
   * @param message          сущность, которую мы будем конвертировать в полную.
   * @param fullHttpMessageClass тип полной сущности.
   * @param <M>              тип сущности.
   * @param <F>              тип полной.
   * @return `true` совместимость проверена и все ок - исключение иначе.
   * @throws IllegalArgumentException если {@code message} и {@code fullHttpMessageClass} не согласованы.
   */
  private static <M extends HttpMessage, F extends FullHttpMessage> boolean checkConsistency(final M message,
                                                                                             final Class<F> fullHttpMessageClass) {

    // Request is checked before the generic message branch because a full request class is also
    // assignable to FullHttpMessage.
    if (FullHttpRequest.class.isAssignableFrom(fullHttpMessageClass)) {
      GearsPreconditions.checkArgument(message instanceof HttpRequest, "If fullMessageClass and message must have common ancestor");
    } else if (FullHttpResponse.class.isAssignableFrom(fullHttpMessageClass)) {
      GearsPreconditions.checkArgument(message instanceof HttpResponse, "If fullMessageClass and message must have common ancestor");
    } else if (FullHttpMessage.class.isAssignableFrom(fullHttpMessageClass)) {
      GearsPreconditions.checkArgument(message instanceof HttpMessage, "If fullMessageClass and message must have common ancestor");
    } else {
      // Always throws; any class outside the three supported families is rejected here.
      GearsPreconditions.checkArgument(false, "Only " + FullHttpRequest.class.getName() + ", " +
          FullHttpResponse.class.getName() + " and " + FullHttpResponse.class.getName() + " are supported");
    }

    // The value only satisfies the private constructor signature; failure is reported by
    // exception.
    return true;

  }

  /**
   * Конструктор.
   *
   * @param message              исходная сущность, в том числе заголовки.
   * @param fullHttpMessageClass тип полной сущности.
   * @param builderClass         тип билдера.
   * @throws IllegalArgumentException тип полной сущности не поддерживается или не согласован с сообщением.
   */
  public AbstractFullHttpMessageBuilder(final M message, final Class<F> fullHttpMessageClass,
                                        final Class<B> builderClass) {

    // Runs the consistency check before any field is assigned, so a mismatched message never
    // yields a builder.
    this(message, fullHttpMessageClass, builderClass, checkConsistency(message, fullHttpMessageClass));
  }

  // Хелпер сигнатурный.
  @SuppressWarnings({"unused", "BooleanParameter"})
  private AbstractFullHttpMessageBuilder(final M message, final Class<F> fullHttpMessageClass,
                                         final Class<B> builderClass, final boolean valid) {

    this.message = message;
    this.fullHttpMessageClass = fullHttpMessageClass;
    this.builderClass = builderClass;
  }

  /**
   * Добавляет блок контента в хранилище чанков. Переданный блок освобождается.
   *
   * @param chunk блок контента.
   *
   * @return {@code this}.
   *
   * @throws IllegalStateException билдер освобожден или сообщение уже полное.
   */
  @SuppressWarnings({"unchecked", "resource"})
  public final B append(final HttpContent chunk) {

    GearsPreconditions.checkState(!this.released, "Builder is released");
    GearsPreconditions.checkState(!isFull(), "Message is already full");

    if (this.chunkStorage == null) {
      this.chunkStorage = ChunkStorage.createInMemory();
    }
    // Storage switches to a file once stored bytes reach the limit, checked before the next chunk
    // is added; with a limit of 0 the second chunk already goes to disk.
    if (this.chunkStorage instanceof InMemoryChunkStorage &&
        this.chunkStorage.getStoredBytes() >= this.inMemoryStoreLimitBytes) {
      this.chunkStorage = ChunkStorage.createOffHeap((InMemoryChunkStorage) this.chunkStorage);
    }

    // The storage copies the chunk bytes, so the chunk is released right after and the caller must
    // not reuse it.
    this.chunkStorage.add(chunk);
    ReferenceCountUtil.release(chunk);

    return this.builderClass.cast(this);
  }

  /**
   * Создает экземпляр полной сущности.
   *
   * @return полная сущность.
   *
   * @throws IllegalStateException билдер освобожден или {@link #isFull()} {@code == false}.
   */
  @SuppressWarnings("unchecked")
  public final F build() {

    GearsPreconditions.checkState(!this.released, "Builder is released");
    GearsPreconditions.checkState(isFull(), "Message is not full yet");

    F fullMessage;

    // A message that is already full is copied, so the result owns its content apart from the
    // builder and no proxy is needed.
    if (this.fullHttpMessageClass.isInstance(this.message)) {
      fullMessage = (F) this.fullHttpMessageClass.cast(this.message).copy();
    } else {
      final ByteBuffer buffer = this.chunkStorage.getBuffer();
      // Empty content needs no storage ownership, so no releasing proxy is wrapped around it.
      if (!buffer.hasRemaining()) {

        fullMessage = this.newFullHttpMessage(this.message, Unpooled.EMPTY_BUFFER);
        final DecoderResult decoderResult = this.message.decoderResult();
        if (decoderResult != null) {
          fullMessage.setDecoderResult(decoderResult);
        }

        buildHeaders(fullMessage.headers(), 0);

      } else {
        final ByteBuf content = Unpooled.wrappedBuffer(buffer);

        fullMessage = this.newFullHttpMessage(this.message, content);
        final DecoderResult decoderResult = this.message.decoderResult();
        if (decoderResult != null) {
          fullMessage.setDecoderResult(decoderResult);
        }

        // Content-Length comes from the mapped buffer size, for example 7340032 for a 7 MiB body.
        buildHeaders(fullMessage.headers(), content.readableBytes());

        // Прокси освобождает хранилище чанков, когда освобождены все собранные экземпляры.
        fullMessage = ChunkStorageReleasingProxy.newInstance(fullMessage,
            this.chunkStorage,
            this.builtInstanceCounter,
            false);
      }

    }

    return fullMessage;
  }

  /**
   * Проверяет, что все чанки были получены и сборка может быть выполнена.
   *
   * @return {@code true}, если сборка может быть произведена.
   */
  public final boolean isFull() {

    // A full message counts as complete even if no chunk was ever appended.
    return this.fullHttpMessageClass.isInstance(this.message) ||
        (this.chunkStorage != null && this.chunkStorage.isLastChunkStored());
  }

  public void setDecoderResult(final DecoderResult decoderResult) {

    this.message.setDecoderResult(decoderResult);
  }

  /**
   * Освобождает исходное сообщение и, если собранных экземпляров не осталось, хранилище чанков.
   */
  @Override
  public final void close() {

    if (!this.released) {
      ReferenceCountUtil.release(this.message);
      // The builder holds one count itself; storage is released only when the builder and every
      // built instance are gone.
      if (this.builtInstanceCounter.decrementAndGet() == 0 && this.chunkStorage != null) {
        this.chunkStorage.release();
      }
      // The flag makes repeated close calls, including the one from finalize, do nothing.
      this.released = true;
    }
  }

  public final void setInMemoryStoreLimitBytes(final int inMemoryStoreLimitBytes) {

    // Zero is allowed and moves content to a file from the second chunk on.
    GearsPreconditions.checkArgument(inMemoryStoreLimitBytes >= 0, "In memory store limit must be not less then zero");

    this.inMemoryStoreLimitBytes = inMemoryStoreLimitBytes;
  }

  /**
   * Создает полное сообщение.
   *
   * @param message экземпляр исходного сообщения.
   * @param content контент.
   * @return сообщение с заданным контентом.
   */
  protected abstract F newFullHttpMessage(M message, ByteBuf content);

  /**
   * @return хранилище чанков.
   */
  ChunkStorage getChunkStorage() {
    return this.chunkStorage;
  }

  private void buildHeaders(final HttpHeaders headers, final int contentLength) {

    boolean useContentLength = true;

    final Iterator<Map.Entry<String, String>> iterator = this.message.headers().iterator();
    while (iterator.hasNext()) {
      final Map.Entry<String, String> entry = iterator.next();
      final String name = entry.getKey();
      final String value = entry.getValue();
      // Chunked is dropped because the built message carries its whole body; any other coding
      // keeps chunked last and suppresses Content-Length.
      if (HttpHeaderNames.TRANSFER_ENCODING.contentEqualsIgnoreCase(name)) {
        if (value == null) {
          continue;
        }
        final String transferEncoding = value.trim().toLowerCase();
        if (transferEncoding.isEmpty() || HttpHeaderValues.CHUNKED.contentEqualsIgnoreCase(transferEncoding)) {
          continue;
        } else if (transferEncoding.endsWith(HttpHeaderValues.CHUNKED.toString().toLowerCase())) {
          headers.add(name, value);
          useContentLength = false;
        } else {
          // For example "gzip" becomes "gzip,chunked".
          headers.add(name, transferEncoding + "," + HttpHeaderValues.CHUNKED);
          useContentLength = false;
        }
      } else {
        headers.add(name, value);
      }
    }

    // Trailing headers of the last chunk join the main headers since a full message has no
    // separate trailer.
    headers.add(this.chunkStorage.getTrailingHeaders());

    if (useContentLength) {
      final String header = this.message.headers().get(HttpHeaderNames.CONTENT_LENGTH);
      // An existing non-empty Content-Length from the source message is kept unchanged.
      if (header == null || header.isEmpty()) {
        headers.set(HttpHeaderNames.CONTENT_LENGTH, Integer.toString(contentLength));
      }
    } else {
      // Content-Length is removed when a transfer coding remains, since both must not describe the
      // body.
      headers.remove(HttpHeaderNames.CONTENT_LENGTH);
    }
  }

  /**
   * Для обработки удаления без вызова {@link #close()} непосредственно.
   *
   * @throws Throwable если произошла ошибка освобождения ресурса.
   */
  @Override
  @SuppressWarnings("ProhibitedExceptionThrown")
  protected final void finalize()
      throws Throwable {

    // Releases the source message and storage if the builder is collected without close.
    try {
      this.close();
    } finally {
      super.finalize();
    }
  }

  /**
   * Обработчик прокси полной сущности, освобождающий хранилище чанков, когда освобождены все
   * собранные экземпляры.
   *
   * @param <F> тип полной сущности.
   */
  private static final class ChunkStorageReleasingProxy<F extends FullHttpMessage>
      implements InvocationHandler {

    private final AtomicInteger builtInstanceCounter;

    /**
     * True once this proxy no longer holds a count in the shared counter, so finalize must not
     * decrement again.
     */
    private boolean noBuiltInstanceCounterDecrementInFinalize;

    private final F fullMessage;

    private final ChunkStorage chunkStorage;

    static <F extends FullHttpMessage> F newInstance(final F fullMessage, final ChunkStorage chunkStorage,
                                                     final AtomicInteger builtInstanceCounter, final boolean shallowCopy) {

      // The proxy exposes only the interfaces of the concrete class, so callers must use interface
      // types, not the class.
      return (F) Proxy.newProxyInstance(fullMessage.getClass().getClassLoader(), fullMessage.getClass().getInterfaces(),
          new ChunkStorageReleasingProxy<>(fullMessage, chunkStorage, builtInstanceCounter, shallowCopy)
      );
    }

    private ChunkStorageReleasingProxy(final F fullMessage, final ChunkStorage chunkStorage,
                                       final AtomicInteger builtInstanceCounter, final boolean shallowCopy) {

      this.builtInstanceCounter = builtInstanceCounter;
      // A shallow copy shares the count of its source, so only deep copies add a holder.
      if (!shallowCopy) {
        this.builtInstanceCounter.incrementAndGet();
      }

      this.noBuiltInstanceCounterDecrementInFinalize = false;

      this.fullMessage = fullMessage;
      this.chunkStorage = chunkStorage;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(final Object proxy, final Method method, final Object[] args)
        throws Throwable {

      final Object result;
      try {
        result = method.invoke(this.fullMessage, args);
      } catch (final InvocationTargetException ex) {
        // The caller gets the message's own exception, such as a reference count error.
        throw ex.getCause();
      }

      // The count drops only when the wrapped message's reference count reaches 0, not on each
      // release.
      if ("release".equals(method.getName()) && this.fullMessage.refCnt() == 0) {

        if (this.builtInstanceCounter.decrementAndGet() == 0) {
          this.chunkStorage.release();
        }

        // A negative count means more decrements than holders; it is logged but not corrected.
        if (this.builtInstanceCounter.get() < 0) {
          LOGGER.warn(IMessagesList.Messages.chunkStorageBuiltInstanceCounterIsLessThenNil());
        }

        this.noBuiltInstanceCounterDecrementInFinalize = true;

        return result;
      } else if ("copy".equals(method.getName())) {
        // A copy is a new holder of the storage, so it gets its own proxy and count.
        return ChunkStorageReleasingProxy.newInstance((F) result, this.chunkStorage, this.builtInstanceCounter, false);
      } else if ("duplicate".equals(method.getName())) {
        final F proxyInstance = ChunkStorageReleasingProxy.newInstance((F) result, this.chunkStorage,
            this.builtInstanceCounter, true);

        // With a single reference the duplicate takes over the holder, so this proxy stops
        // counting itself in finalize.
        if (this.fullMessage.refCnt() == 1) {
          this.noBuiltInstanceCounterDecrementInFinalize = true;
        }
        return proxyInstance;
      } else if ("retain".equals(method.getName()) && this.noBuiltInstanceCounterDecrementInFinalize) {

        // Retaining again after handing over makes this proxy a holder once more.
        if (this.fullMessage.refCnt() > 1) {
          this.noBuiltInstanceCounterDecrementInFinalize = false;
        }
      }

      // Methods that return the message itself, such as retain or touch, return the proxy.
      return result == this.fullMessage ? proxy : result;
    }

    @Override
    protected void finalize()
        throws Throwable {

      try {
        // A proxy dropped without release gives up its count here so the storage still gets freed.
        if (!this.noBuiltInstanceCounterDecrementInFinalize) {
          if (this.builtInstanceCounter.decrementAndGet() == 0) {
            this.chunkStorage.release();
          }
          this.noBuiltInstanceCounterDecrementInFinalize = true;
        } else if (this.builtInstanceCounter.get() == 0 && !this.chunkStorage.isReleased()) {
          LOGGER.warn(IMessagesList.Messages.chunkStorageDeallocatedByFinalizer());
          this.chunkStorage.release();
        }
      } finally {
        super.finalize();
      }
    }
  }
}
