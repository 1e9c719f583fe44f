package com.evberen.cruze.interfaces;

/**
 * Delivers raw JPEG frames tagged with their orientation, and whether a remote streaming gateway is
 * available.
 */
public interface LiveFeedListener {
    void jpgImageAvailable(byte[] rawBytesJpeg, int orientation);
    void remoteStreamingGatewayAvailable(boolean available);
}
