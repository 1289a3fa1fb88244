package com.e1c.chassis.http.utils;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import org.slf4j.event.Level;

/**
 * Localizable message artifact interface.
 */
@Localizable
interface IMessagesList {
    /**
     * Chunk storage deallocated by finalizer.
     *
     */
    @DefaultString("Chunk storage deallocated by finalizer.")
    String chunkStorageDeallocatedByFinalizer();

   /**
     * Error response has been created with a wrong status code.
     *
     */
    @DefaultString("Error response has been created with a wrong status code.")
    String errorResponseCustomizerSetWrongStatus();

    /**
     * Failed to delete chunk storage file.
     *
     */
    @DefaultString("Failed to delete chunk storage file.")
    String failedToDeleteChunkStorageFile();

    /**
     * Failed to delete chunk storage file {0}.
     *
     * @param fileName file name
     */
    @DefaultString("Failed to delete chunk storage file {0}.")
    String failedToDeleteChunkStorageFile(String fileName);

    /**
     * Failed to close file.
     *
     */
    @DefaultString("Failed to close file.")
    String failedToCloseFile();

    /**
     * Failed to close channel.
     *
     */
    @DefaultString("Failed to close channel.")
    String failedToCloseChannel();

    /**
     * Failed to restore the request uri using the request line: request target={0}.
     *
     * @param requestTarget request target
     */
    @DefaultString("Failed to restore the request uri using the request line: request target={0}.")
    String badUriInRequestLine(final String requestTarget);

    /**
     * Failure in application error customization facility.
     */
    @DefaultString("Failure in application error customization facility.")
    String failureInErrorResponseCustomizer();

    /**
     * Unsupported log level {0}.
     *
     * @param logLevel log level
     */
    @DefaultString("Unsupported log level {0}.")
    String unsupportedLogLevel(Level logLevel);

    /**
     * Chunk storage built instance counter is less then nil.
     *
     */
    @DefaultString("Chunk storage built instance counter is less then nil.")
    String chunkStorageBuiltInstanceCounterIsLessThenNil();

    /**
     * Localized messages instance.
     *
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
}
