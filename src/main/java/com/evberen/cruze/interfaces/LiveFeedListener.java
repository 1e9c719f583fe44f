package com.evberen.cruze.interfaces;

/**
 * Delivers raw JPEG frames tagged with the device hash, and whether a remote streaming gateway is
 * available.
 */
public interface LiveFeedListener {
    void jpgImageAvailable(byte[] rawBytesJpeg, int hash);
    void remoteStreamingGatewayAvailable(boolean available);
}
