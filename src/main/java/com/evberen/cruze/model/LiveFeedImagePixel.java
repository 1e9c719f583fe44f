package com.evberen.cruze.model;

/**
 * Pixel contains image coordinates (x, y) and color element (red, green and blue)
 *
 */
public class LiveFeedImagePixel {
    /**
     * Java bytes are signed; mask with 0xFF to read 0 to 255.
     */
    public byte x;
    public byte y;
    public byte r;
    public byte g;
    public byte b;
}
