/*
 * Declares a sink that writes typed byte payloads, flushes, and closes.
 */
package com.tapsdk.tapad;

import java.io.IOException;

public interface PacketWriter {

    interface Callback {
        // Empty interface
    }

    void write(int packetType, byte[] payload) throws IOException;

    void flush() throws IOException;

    void close();
}
