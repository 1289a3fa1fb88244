/*
 * Checks that message texts fill in their argument and end with a period.
 */
package com.e1c.chassis.http.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IMessagesListTest {

    @Test
    void messagesAreFormattedWithArguments() {
        assertEquals("Failed to delete chunk storage file /tmp/a.",
            IMessagesList.Messages.failedToDeleteChunkStorageFile("/tmp/a"));
        assertEquals("Failed to close file.", IMessagesList.Messages.failedToCloseFile());
    }
}
